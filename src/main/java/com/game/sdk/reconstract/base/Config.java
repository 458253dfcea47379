package com.game.sdk.reconstract.base;

import android.content.Context;

/**
 * Holds the SDK's context and looks up its resources by name, in the app's package.
 */
public class Config {

    /**
     * Null until init; every lookup below needs init first.
     */
    private static Context context;

    /**
     * Called by the SDK's start activity, and by the game before it opens an SDK dialog.
     */
    public static void init(Context ctx) {
        // Keeps the application context, so the static field never holds the activity.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static int getLayoutByName(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getIdByName(String name) {
        return getIdentifier(name, "id");
    }

    public static int getDrawableByName(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getStringByName(String name) {
        return getIdentifier(name, "string");
    }

    public static int getStyleByName(String name) {
        return getIdentifier(name, "style");
    }

    private static int getIdentifier(String name, String type) {
        // Returns 0 when no resource of that name and type exists in the app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
