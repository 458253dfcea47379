/*
 * Hosts the account-security fragments in one container and picks the first screen by whether the
 * cached user has a phone.
 */
package com.game.sdk.reconstract.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.presenter.UserModel;

/**
 * The account-security screens of the logged-in user: binding a phone, or changing the bound one.
 */
public class AccountSecurityActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the layout and id lookups below, which resolve names through Config's
        // context.
        Config.init(this);
        setContentView(Config.getLayoutByName("activity_account_security_gm"));
        // On recreation the fragment manager restores the fragments itself, so adding again here
        // would put a second screen in the container.
        if (savedInstanceState == null) {
            // Needs a cached user, or this throws. An empty or null phone opens binding; any other
            // phone opens changing the binding.
            UserBaseFragment first = TextUtils.isEmpty(UserModel.getInstance().getUser().phone)
                    ? UserBaseFragment.getFragmentByName(this, NewBindPhoneFragment.class)
                    : UserBaseFragment.getFragmentByName(this, NewChangeBindPhoneFragment.class);
            getSupportFragmentManager().beginTransaction().add(Config.getIdByName("fl_account_security_container_gm"), first).commit();
        }
    }
}
