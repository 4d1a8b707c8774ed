/*
 * Callback an activity implements to receive MessageDialog button results.
 */
package com.garnelix.gaming.arxcontrolapp;

public interface OnDialogDoneListener {
    public void onDialogDone(String tag, boolean cancelled, String message, int arg1);
}
