package com.bravevel.rk_r810s.dialog;

/**
 * isSelected is true for OK and false for Cancel; type is the value given to setType.
 */
public interface MessageDialogListener {

    /**
     * Called from MessageDialog's button click on the main thread.
     */
    void onDialogResult(int type, boolean isSelected);
}
