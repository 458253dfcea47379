/*
 * Process-wide holder of the current User, made lazily under the class lock. getUser returns null
 * until setUser runs, and all callers share the same User object.
 */
package com.game.sdk.reconstract.presenter;

import com.game.sdk.reconstract.model.User;

/**
 * Caches the logged-in user; the login sets it.
 */
public class UserModel {

    private static UserModel instance;

    private User user;

    public static synchronized UserModel getInstance() {
        if (instance == null) {
            instance = new UserModel();
        }
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
