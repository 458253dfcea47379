/*
 * Keeps the account screen it is given; nothing is called on it here.
 */
package com.game.sdk.reconstract.manager;

import com.game.sdk.reconstract.ui.UserBaseFragment;

public class LoginPresenter {

    private UserBaseFragment view;

    public LoginPresenter(UserBaseFragment view) {
        this.view = view;
    }
}
