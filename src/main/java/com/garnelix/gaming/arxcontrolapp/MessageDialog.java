/*
 * Shows an alert dialog built from its argument bundle and reports the pressed button to the
 * hosting activity. newInstance stores the title, message, optional layout, button labels and two
 * pass-through values as fragment arguments. onCreateDialog reads them back to build the
 * AlertDialog. onClick sends the fragment tag and the pass-through values to the activity as an
 * OnDialogDoneListener. The host activity must implement that interface, because onClick casts it
 * directly and a click would otherwise throw ClassCastException.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class MessageDialog extends DialogFragment implements
        DialogInterface.OnClickListener {
    private static final String TAG = MessageDialog.class.getSimpleName();

    private static final String PARAM_TITLE = "title";
    private static final String PARAM_MESSAGE = "info-message";
    private static final String PARAM_RESID = "resId";
    private static final String PARAM_POS_TITLE = "pos_title";
    private static final String PARAM_NEG_TITLE = "neg_title";
    private static final String PARAM_ARG1 = "arg1";
    private static final String PARAM_ARG2 = "arg2";

    /**
     * Values go into the argument Bundle so the fragment can be rebuilt from it. Pass -1 as a
     * button resource to omit that button, and 0 or less as resId to show msg instead of a layout.
     */
    public static MessageDialog newInstance(String title, String msg, int resId,
            int resPosTitle, int resNegTitle, String messageToReturn, int intArgumentToReturn) {
        MessageDialog dlg = new MessageDialog();

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_TITLE, title);
        bundle.putString(PARAM_MESSAGE, msg);
        bundle.putInt(PARAM_RESID, resId);
        bundle.putInt(PARAM_POS_TITLE, resPosTitle);
        bundle.putInt(PARAM_NEG_TITLE, resNegTitle);
        bundle.putString(PARAM_ARG1, messageToReturn);
        bundle.putInt(PARAM_ARG2, intArgumentToReturn);

        dlg.setArguments(bundle);
        return dlg;
    }

    public MessageDialog(){

    }

    @Override
    public void onAttach(Activity activity) {
        try {
            OnDialogDoneListener listener = (OnDialogDoneListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Activity is not listening");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // The final setting wins, so the dialog is not cancelable and is closed by a button press.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getArguments().getString(PARAM_TITLE);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }

        int resPosTitle = getArguments().getInt(PARAM_POS_TITLE);
        int resNegTitle = getArguments().getInt(PARAM_NEG_TITLE);

        // Only -1 drops a button; any other value is looked up as a string resource id.
        if (resPosTitle != -1) {
            builder.setPositiveButton(res.getString(resPosTitle), this);
        }
        if (resNegTitle != -1) {
            builder.setNegativeButton(res.getString(resNegTitle), this);
        }

        int resId = getArguments().getInt(PARAM_RESID);
        // A positive layout id replaces the text, so msg is ignored in that case.
        if (resId > 0) {
            builder.setView(getActivity().getLayoutInflater().inflate(resId, null));
        } else {
            builder.setMessage(getArguments().getString(PARAM_MESSAGE));
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnDialogDoneListener listener = (OnDialogDoneListener) getActivity();
        // Only the negative button counts as cancelled; the positive button reports false.
        boolean cancelled = (which == DialogInterface.BUTTON_NEGATIVE);
        // The tag lets one listener tell apart several dialogs it has shown.
        listener.onDialogDone(getTag(), cancelled, getArguments().getString(PARAM_ARG1), getArguments().getInt(PARAM_ARG2));
    }
}
