/*
 * Builds form-encoded POST requests to the account server for sending codes, binding, registering,
 * resetting passwords and changing the bound phone. Every public method funnels into post. post
 * reads the cached user from UserModel and the base URL from a string resource, so a user must be
 * set and Config initialised before any call. The network work runs on a new thread for each call,
 * and the parsed answer comes back through a Handler on the main looper, so callbacks may touch
 * views.
 */
package com.game.sdk.reconstract.manager;

import android.os.Handler;
import android.os.Looper;

import com.game.sdk.reconstract.base.BaseResult;
import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.listeners.HttpRequestCallback;
import com.game.sdk.reconstract.model.User;
import com.game.sdk.reconstract.presenter.UserModel;
import com.game.sdk.reconstract.utils.ULogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The account server's calls for codes, registering, passwords and the bound phone. Each posts
 * with the logged-in user's uid and token off the main thread, and answers on the main thread.
 */
public class RegisterManager {

    private static final String TAG = RegisterManager.class.getName();

    /** A code kept for the user, to change the bound phone; other codes are kept for the phone */
    public static final String CODE_TYPE_CHANGE_BIND = "changeBind";

    /**
     * Bound to the main looper when the class loads, so callbacks run on the UI thread whichever
     * thread made the call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postGetVerifyCode(String phone, HttpRequestCallback callback) {
        // The type pair is still sent with an empty value, so the body ends in type= with nothing
        // after it.
        post("sendCode", callback, "phone", phone, "type", "");
    }

    public static void postGetVerifyCodeChangeBind(String phone, String type, HttpRequestCallback callback) {
        post("sendCode", callback, "phone", phone, "type", type);
    }

    public static void postBindPhone(String phone, String password, String code, HttpRequestCallback callback) {
        post("bindPhone", callback, "phone", phone, "password", password, "code", code);
    }

    public static void postRegister(String phone, String password, String code, HttpRequestCallback callback) {
        post("register", callback, "phone", phone, "password", password, "code", code);
    }

    public static void postForgetPassword(String phone, String password, String code, HttpRequestCallback callback) {
        post("resetPassword", callback, "phone", phone, "password", password, "code", code);
    }

    public static void postDoChangeBind(String code, HttpRequestCallback callback) {
        post("changeBind", callback, "code", code);
    }

    /**
     * Both the code for the old binding and the one for the new phone go in a single request.
     */
    public static void postDoChangeBindFinal(String oldCode, String code, String phone, HttpRequestCallback callback) {
        post("changeBindFinal", callback, "oldCode", oldCode, "code", code, "phone", phone);
    }

    /**
     * @param params names and values, in turn
     */
    private static void post(String path, final HttpRequestCallback callback, String... params) {
        // Precondition: a user must be cached; with none, user.uid throws NullPointerException
        // here, on the caller's thread, before any thread starts.
        User user = UserModel.getInstance().getUser();
        final StringBuilder body = new StringBuilder("uid=" + encode(user.uid) + "&token=" + encode(user.token));
        // Pairs are read two at a time, and only values are encoded, so names must already be
        // URL-safe. An odd-length array reads past its end at i + 1 and throws. Example: phone,
        // 13912345678, type, "" appends &phone=13912345678&type= after the uid and token.
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        // The path is appended with no separator, so the resource value must end where a path can
        // follow directly.
        final String url = Config.getContext().getString(Config.getStringByName("gm_server_url")) + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // request never throws; a failure comes back as code -1, so the main-thread step
                // always runs and the callback is always answered.
                final BaseResult result = request(url, body.toString());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 0 counts as success; onSuccess gets the whole BaseResult, so
                        // callers can read msg and firstNum from it.
                        if (result.code == 0) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFail(result.msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the body as UTF-8, reads the whole response into memory and then parses it as one JSON
     * object.
     */
    private static BaseResult request(String url, String body) {
        BaseResult result = new BaseResult();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // getInputStream throws on an HTTP error status, which lands in the catch below, so an
            // error body is never parsed.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, which ends the loop; a blocking stream given a
                // non-empty buffer does not return 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            // code is required: getInt throws if it is missing or not numeric. msg and firstNum
            // fall back to empty strings when absent.
            result.code = json.getInt("code");
            result.msg = json.optString("msg");
            result.firstNum = json.optString("firstNum");
        } catch (Exception e) {
            ULogUtil.d(TAG, "[request] " + url + " failed: " + e);
            result.code = -1;
            result.msg = "网络异常，请稍后重试";
        }
        return result;
    }

    /**
     * Null becomes an empty value rather than the text null. UTF-8 is always supported, so the
     * catch is not expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
