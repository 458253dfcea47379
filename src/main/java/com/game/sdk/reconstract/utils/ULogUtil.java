/*
 * Forwards debug messages to Android's Log under the given tag.
 */
package com.game.sdk.reconstract.utils;

import android.util.Log;

public class ULogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
