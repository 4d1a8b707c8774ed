package com.garnelix.gaming.arxcontrolapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter that also shows a Bitmap value in an ImageView and clears an ImageView whose
 * value is null. Around the binding of each row it hands every bound view to the click handler:
 * position -1 before, so an old listener does not fire while the value is set, and the row's
 * position after.
 */
public class ExtendedSimpleAdapter extends SimpleAdapter {
    private final int[] mTo;
    private final ItemInListViewClickHandler mClickHandler;

    public ExtendedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                 String[] from, int[] to, ItemInListViewClickHandler clickHandler) {
        super(context, data, resource, from, to);
        mTo = to;
        mClickHandler = clickHandler;
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (!(view instanceof ImageView) || (data != null && !(data instanceof Bitmap))) {
                    return false;
                }
                ((ImageView) view).setImageBitmap((Bitmap) data);
                return true;
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mClickHandler == null) {
            return super.getView(position, convertView, parent);
        }
        if (convertView != null) {
            setListeners(convertView, -1);
        }
        View view = super.getView(position, convertView, parent);
        setListeners(view, position);
        return view;
    }

    private void setListeners(View row, int position) {
        for (int id : mTo) {
            View v = row.findViewById(id);
            if (v != null) {
                mClickHandler.setListener(v, id, position);
            }
        }
    }
}
