package com.game.sdk.reconstract.utils;

import android.widget.EditText;

public class AppInfoUtils {

    /**
     * Shows the leading digits of the sent code as the field's hint, and focuses the field.
     */
    public static void setETHindAndFocusable(EditText editText, String firstNum) {
        editText.setHint(firstNum);
        // Both flags are set so requestFocus works on a field that was made unfocusable.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }
}
