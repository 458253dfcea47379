/*
 * Stores longs in one private preferences file named gm_sdk_preferences, reached through Config's
 * context. Saves use apply, which writes to disk in the background, while a read right after
 * already sees the new value in memory.
 */
package com.game.sdk.reconstract.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.game.sdk.reconstract.base.Config;

public class SharedPreferencesUtil {

    private static final String PREFERENCES_NAME = "gm_sdk_preferences";

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static void saveLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    private static SharedPreferences getPreferences() {
        return Config.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
