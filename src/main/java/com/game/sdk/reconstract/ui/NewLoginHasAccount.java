package com.game.sdk.reconstract.ui;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class NewLoginHasAccount {

    /**
     * Shows the password as plain text, and the icon that hides it again.
     */
    public static void PwdShow(EditText pwd, ImageView hide, ImageView show) {
        pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Puts the cursor at the end after the switch.
        pwd.setSelection(pwd.getText().length());
        hide.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);
    }

    /**
     * Masks the password, and shows the icon that shows it.
     */
    public static void PwdHide(EditText pwd, ImageView hide, ImageView show) {
        pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Puts the cursor at the end after the switch.
        pwd.setSelection(pwd.getText().length());
        show.setVisibility(View.GONE);
        hide.setVisibility(View.VISIBLE);
    }
}
