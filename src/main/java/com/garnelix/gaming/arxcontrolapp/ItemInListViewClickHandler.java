package com.garnelix.gaming.arxcontrolapp;

import android.view.View;

/**
 * Implementations attach their listener to a child row, identified by group and child position.
 */
public interface ItemInListViewClickHandler {
    // setListener: set this listener to the specific View
    void setListener(View view, int groupPosition, int childPosition);
}
