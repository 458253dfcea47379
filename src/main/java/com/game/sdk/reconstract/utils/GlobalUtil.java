/*
 * Shows a short toast with the application context from Config, so Config.init must have run
 * first.
 */
package com.game.sdk.reconstract.utils;

import android.widget.Toast;

import com.game.sdk.reconstract.base.Config;

public class GlobalUtil {

    public static void shortToast(String msg) {
        Toast.makeText(Config.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
