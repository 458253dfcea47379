package com.game.sdk.reconstract.listeners;

import com.game.sdk.reconstract.utils.ULogUtil;

/**
 * Answer of an account server call, on the main thread.
 */
public class HttpRequestCallback {

    private static final String TAG = HttpRequestCallback.class.getName();

    /**
     * Overriders call super to keep this log line; the base only logs.
     */
    public void onSuccess(Object data) {
        ULogUtil.d(TAG, "[onSuccess]...");
    }

    public void onFail(String msg) {
        ULogUtil.d(TAG, "[onFail]..." + msg);
    }
}
