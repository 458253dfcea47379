/*
 * Writes the user's uid, token and phone as a Java properties file named gm_user_info in the files
 * dir of the context Config holds, so Config.init must have run first. The single shared instance
 * is made lazily under the class lock. A failed write is only logged, and the caller gets no sign
 * of it.
 */
package com.game.sdk.reconstract.manager;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.model.User;
import com.game.sdk.reconstract.utils.ULogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the logged-in user in a file in the app's files dir.
 */
public class FileUserInfoManager {

    private static final String TAG = FileUserInfoManager.class.getName();

    public static final String USER_FILE_NAME = "gm_user_info";

    private static FileUserInfoManager instance;

    public static synchronized FileUserInfoManager getInstance() {
        if (instance == null) {
            instance = new FileUserInfoManager();
        }
        return instance;
    }

    public void saveUser(User user) {
        Properties properties = new Properties();
        // String.valueOf turns a null field into the text "null", so a user with no phone gets
        // that word stored rather than an empty value.
        properties.setProperty("uid", String.valueOf(user.uid));
        properties.setProperty("token", String.valueOf(user.token));
        properties.setProperty("phone", String.valueOf(user.phone));
        File file = new File(Config.getContext().getFilesDir(), USER_FILE_NAME);
        // FileOutputStream truncates by default, so each save replaces the whole file, and
        // try-with-resources closes it even when store throws.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            ULogUtil.d(TAG, "[saveUser] failed: " + e);
        }
    }
}
