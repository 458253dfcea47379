package com.game.sdk.reconstract.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.model.User;
import com.game.sdk.reconstract.model.VersionCheckResultEntity;
import com.game.sdk.reconstract.presenter.UserModel;
import com.game.sdk.reconstract.ui.AccountSecurityActivity;
import com.game.sdk.reconstract.widget.NewVersionDownloadDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, under Robolectric: it logs the user in as the SDK's login would, opens the
 * account-security screens and prints which one opened, then opens the new-version download as
 * it does after a version check. -Dexample.phone=... logs in a user with a bound phone, and
 * -Dexample.url=... sets the download.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Without -Dexample.phone the user has an empty phone, so the bind screen opens; with one set,
     * the change-binding screen opens.
     */
    @Test
    public void run() {
        User user = new User();
        user.uid = "10001";
        user.token = "example-token";
        user.phone = System.getProperty("example.phone", "");
        // The user must be cached before the activity is built, because onCreate reads its phone
        // to choose the first screen.
        UserModel.getInstance().setUser(user);

        FragmentActivity activity = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        // Runs posted main-thread work so the committed fragment is in the container before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Opened: " + activity.getSupportFragmentManager()
                .findFragmentById(Config.getIdByName("fl_account_security_container_gm")).getClass().getSimpleName());

        VersionCheckResultEntity entity = new VersionCheckResultEntity();
        entity.downloadUrl = System.getProperty("example.url", "http://localhost:18765/game-new.apk");
        // Done as the game does before opening an SDK dialog; onCreate has already set the same
        // application context.
        Config.init(activity);
        NewVersionDownloadDialog.getInstance().showDownloadView(activity, false, entity);
        System.out.println("Downloading: " + entity.downloadUrl);
    }
}
