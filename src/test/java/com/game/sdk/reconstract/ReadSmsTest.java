/*
 * Checks that an SMS landing in the phone's inbox fills the code field of the screen on show, with
 * TestSupport.SmsProvider serving as the inbox and receiveSms inserting into it. A code after the
 * phrase fills the field, whether six digits or four with a space before them. On the bind screen
 * this also completes the bind, while a text without the phrase fills nothing.
 */
package com.game.sdk.reconstract;

import static com.game.sdk.reconstract.TestSupport.click;
import static com.game.sdk.reconstract.TestSupport.receiveSms;
import static com.game.sdk.reconstract.TestSupport.text;
import static com.game.sdk.reconstract.TestSupport.type;
import static com.game.sdk.reconstract.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.game.sdk.reconstract.presenter.UserModel;
import com.game.sdk.reconstract.stub.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadSmsTest {

    private static final String PHONE = "13912345678";

    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildContentProvider(TestSupport.SmsProvider.class).create("sms");
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void messageFillsTheBindCodeAndConfirms() throws Exception {
        FragmentActivity activity = TestSupport.start("u3", null);
        type(activity, R.id.et_login_entrance_user_phone_gm, PHONE);
        type(activity, R.id.et_login_entrance_user_password_gm, "secret12");
        click(activity, R.id.v_code_send_button);
        // The bind send is keyed by phone, not by uid, in the server's codes.
        waitFor(() -> server.codes.containsKey(PHONE));
        String code = server.codes.get(PHONE);

        receiveSms(activity, "【游戏】您的验证码是" + code + "，5分钟内有效。");
        waitFor(() -> code.equals(text(activity, R.id.et_v_code_gm)));
        // No click follows the SMS: filling in the code is enough for the bind to go through and
        // reach both UserModel and the server.
        waitFor(() -> PHONE.equals(UserModel.getInstance().getUser().phone));
        assertEquals(PHONE, server.phones.get("u3"));
    }

    @Test
    public void messageFillsTheFinishCode() throws Exception {
        FragmentActivity activity = TestSupport.start("u4", "13800000001");
        TestSupport.toFinish(activity, server, PHONE);

        receiveSms(activity, "您的验证码是 4821，请勿告诉他人");
        waitFor(() -> "4821".equals(text(activity, R.id.et_change_bind_code_gm)));
    }

    @Test
    public void messageWithoutThePhraseFillsNothing() throws Exception {
        FragmentActivity activity = TestSupport.start("u5", null);
        type(activity, R.id.et_login_entrance_user_phone_gm, PHONE);
        receiveSms(activity, "您的订单 20240518 已发货");
        long end = System.currentTimeMillis() + 1000;
        // Waits a full second of wall time while waitFor idles the looper, which gives the SDK
        // time to react to the SMS before the check.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("", text(activity, R.id.et_v_code_gm));
    }
}
