/*
 * Helpers that the Robolectric tests chain together. start puts a user into the UserModel
 * singleton and opens AccountSecurityActivity, type and click act on views, and screen and waitFor
 * run the main looper until the UI has caught up. The server answers on its own thread, so steps
 * that need it use waitFor, while purely local steps need only the idle in click. toNext and
 * toFinish walk the change flow, and receiveSms adds a message to the SmsProvider inbox.
 */
package com.game.sdk.reconstract;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.game.sdk.reconstract.manager.FileUserInfoManager;
import com.game.sdk.reconstract.model.User;
import com.game.sdk.reconstract.presenter.UserModel;
import com.game.sdk.reconstract.stub.AccountServer;
import com.game.sdk.reconstract.ui.AccountSecurityActivity;
import com.game.sdk.reconstract.ui.NewChangeBindPhoneFinishFragment;
import com.game.sdk.reconstract.ui.NewChangeBindPhoneNextFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** What the tests share: the stand-in server, the game's login and start, and the SMS inbox. */
public final class TestSupport {

    public static AccountServer startServer() throws IOException {
        // Takes the port from the app's own gm_server_url, so the SDK's requests reach this
        // server. A URL without a port gives -1, which InetSocketAddress rejects.
        return new AccountServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.gm_server_url)).getPort());
    }

    /** Logs the user in as the SDK's login would, and opens the start activity. */
    public static FragmentActivity start(String uid, String phone) {
        User user = new User();
        user.uid = uid;
        user.token = "token-" + uid;
        user.phone = phone;
        UserModel.getInstance().setUser(user);
        // setup takes the activity through create, start and resume, so it opens on the screen
        // that the user's phone selects.
        return Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
    }

    public static Fragment screen(FragmentActivity activity) {
        // Idles first so that pending fragment transactions are committed before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_account_security_container_gm);
    }

    /** Runs the main looper, its clock moving on, until the server's answer or a loader is in. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, fails once 10 s of wall time have gone, moves the looper
        // clock on 50 ms, then sleeps 20 ms so the server's thread can answer. A condition that is
        // already true returns without any idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted; answers from the server still need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phone of the user that FileUserInfoManager saved. */
    public static String savedPhone(Activity activity) throws IOException {
        Properties saved = new Properties();
        // Reads the file that FileUserInfoManager writes in the files directory as a Properties
        // file. A missing file throws, and a missing phone key gives null.
        try (FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), FileUserInfoManager.USER_FILE_NAME))) {
            saved.load(in);
        }
        return saved.getProperty("phone");
    }

    /** From the change screen, with the code sent for the bound phone, to Next. */
    public static void toNext(FragmentActivity activity, AccountServer server) throws InterruptedException {
        // Codes sent for a change of binding are kept under uid: plus the uid, as the server's
        // sendCode does for the changeBind type.
        final String key = "uid:" + UserModel.getInstance().getUser().uid;
        type(activity, R.id.et_change_bind_phone_gm, UserModel.getInstance().getUser().phone);
        click(activity, R.id.v_code_send_button);
        waitFor(() -> server.codes.containsKey(key));
        type(activity, R.id.et_v_code_gm, server.codes.get(key));
        click(activity, R.id.tv_next_btn_gm);
        // Next is awaited rather than checked after one idle, because the code check goes to the
        // server.
        waitFor(() -> screen(activity) instanceof NewChangeBindPhoneNextFragment);
    }

    public static void toFinish(FragmentActivity activity, AccountServer server, String newPhone) throws InterruptedException {
        toNext(activity, server);
        type(activity, R.id.et_change_bind_phone_gm, newPhone);
        click(activity, R.id.tv_next_btn_gm);
        // The move from Next to Finish is checked after a single idle, so that step needs no
        // server answer.
        assertTrue(screen(activity) instanceof NewChangeBindPhoneFinishFragment);
    }

    public static void receiveSms(Activity activity, String body) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        // The provider notifies observers of this Uri on insert, so a watcher on the inbox sees
        // the message at once.
        activity.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /** The phone's SMS inbox, which is the device's. */
    public static class SmsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider starts with an empty
            // inbox.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (body TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The Uri is ignored, and every query reads the single sms table.
            return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("sms", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
