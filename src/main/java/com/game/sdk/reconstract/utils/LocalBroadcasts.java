/*
 * Sends the intent through LocalBroadcastManager, so only receivers registered in this process get
 * it. Config must be initialised first.
 */
package com.game.sdk.reconstract.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.game.sdk.reconstract.base.Config;

/**
 * Broadcasts inside the app.
 */
public class LocalBroadcasts {

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(Config.getContext()).sendBroadcast(intent);
    }
}
