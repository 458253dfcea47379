/*
 * Drives the bind-phone screen end to end under Robolectric, against a stub account server started
 * before each test and stopped after it. Tests type into the views, click, and wait for the
 * background request to come back, then check the cached user, the saved file, toasts, broadcasts
 * and the result dialog. One test also checks the presenter's phone and password rules, the send
 * guard when no phone is typed, the eye icons and the red theme.
 */
package com.game.sdk.reconstract;

import static com.game.sdk.reconstract.TestSupport.click;
import static com.game.sdk.reconstract.TestSupport.type;
import static com.game.sdk.reconstract.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.game.sdk.reconstract.data.PluginDataUtils;
import com.game.sdk.reconstract.manager.FileUserInfoManager;
import com.game.sdk.reconstract.presenter.RegisterPresenter;
import com.game.sdk.reconstract.presenter.UserModel;
import com.game.sdk.reconstract.stub.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {

    /**
     * 11 digits starting with 1, so it passes checkPhone.
     */
    private static final String PHONE = "13912345678";

    private AccountServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // A fresh activity for user u7 in every test.
        activity = TestSupport.start("u7", null);
    }

    @After
    public void tearDown() {
        server.stop();
        // The red-theme flag lives on a process-wide singleton, so it is reset here so that later
        // tests do not start themed.
        PluginDataUtils.getInstance().setWsyRed(false);
    }

    /**
     * Fills phone and password, presses send, waits until the send button is disabled, then reads
     * the code the stub server kept for this phone.
     */
    private String sendCode() throws InterruptedException {
        type(activity, R.id.et_login_entrance_user_phone_gm, PHONE);
        type(activity, R.id.et_login_entrance_user_password_gm, "secret12");
        click(activity, R.id.v_code_send_button);
        waitFor(() -> !activity.findViewById(R.id.v_code_send_button).isEnabled());
        return server.codes.get(PHONE);
    }

    @Test
    public void bindsThePhoneWithTheSentCode() throws Exception {
        // Collects every local broadcast with the bound-phone action, so the test can count them.
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("bc_has_bound_a_phone"));

        String code = sendCode();
        TextView sendButton = activity.findViewById(R.id.v_code_send_button);
        // The countdown has started: the button is disabled and its label ends with the
        // seconds-left suffix.
        assertFalse(sendButton.isEnabled());
        assertTrue(sendButton.getText().toString().endsWith("秒后重发"));
        // The code field's hint must equal the first two characters of the sent code.
        assertEquals(code.substring(0, 2), ((EditText) activity.findViewById(R.id.et_v_code_gm)).getHint().toString());

        type(activity, R.id.et_v_code_gm, code);
        click(activity, R.id.tv_find_back_password_btn_gm);
        // Waits for the cached user's phone, which doBindPhone sets on the main thread after the
        // server reports success.
        waitFor(() -> PHONE.equals(UserModel.getInstance().getUser().phone));

        // Checks each effect of a single successful bind: the server's record for u7, the saved
        // file, exactly one broadcast and the toast.
        assertEquals(PHONE, server.phones.get("u7"));
        assertEquals(PHONE, TestSupport.savedPhone(activity));
        assertEquals(1, broadcasts.size());
        assertEquals("手机绑定成功", ShadowToast.getTextOfLatestToast());
        // The result dialog is a platform DialogFragment, so it is found by its tag through the
        // platform fragment manager, not the support one.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("bind_phone_result");
        // Idles the main looper so the dialog is shown and its button exists before the click.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted; confirming the dialog should finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndBindsNothing() throws Exception {
        String code = sendCode();
        // Picks a code that surely differs from the sent one: 111111 if the real code is 000000,
        // else 000000.
        type(activity, R.id.et_v_code_gm, code.equals("000000") ? "111111" : "000000");
        click(activity, R.id.tv_find_back_password_btn_gm);
        // The server's own message arrives as a toast, so waiting for it means the failed answer
        // has been handled.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // A failed bind leaves the cached phone null, writes no user file and opens no result
        // dialog.
        assertNull(UserModel.getInstance().getUser().phone);
        assertFalse(new File(activity.getFilesDir(), FileUserInfoManager.USER_FILE_NAME).exists());
        assertNull(activity.getFragmentManager().findFragmentByTag("bind_phone_result"));
    }

    @Test
    public void checksPhoneAndPasswordAndSendsNothingWithoutPhone() {
        // Boundary cases: 11 digits pass, while 10 or 12 digits, a leading 2 or a letter fail;
        // passwords of 6 and 20 chars pass, while 5 and 21 fail.
        assertTrue(RegisterPresenter.checkPhone("13800138000"));
        assertFalse(RegisterPresenter.checkPhone(""));
        assertFalse(RegisterPresenter.checkPhone("1380013800"));
        assertFalse(RegisterPresenter.checkPhone("138001380001"));
        assertFalse(RegisterPresenter.checkPhone("23800138000"));
        assertFalse(RegisterPresenter.checkPhone("1380013800a"));
        assertTrue(RegisterPresenter.checkPassport("123456"));
        assertTrue(RegisterPresenter.checkPassport("12345678901234567890"));
        assertFalse(RegisterPresenter.checkPassport("12345"));
        assertFalse(RegisterPresenter.checkPassport("123456789012345678901"));

        // With the phone field empty, the send is refused before any request: a prompt toast, no
        // code stored by the stub, and the button stays enabled, so no countdown began.
        click(activity, R.id.v_code_send_button);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(server.codes.isEmpty());
        assertTrue(activity.findViewById(R.id.v_code_send_button).isEnabled());
    }

    @Test
    public void eyeIconsSwitchThePasswordAndRedThemeRecolours() {
        EditText password = activity.findViewById(R.id.et_login_entrance_user_password_gm);
        // The hide icon reveals the password and swaps which icon is visible; the show icon then
        // masks it again.
        click(activity, R.id.icon_eye_hide);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_eye_show).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.icon_eye_hide).getVisibility());
        click(activity, R.id.icon_eye_show);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_eye_hide).getVisibility());

        // Set before a second activity starts, so that screen is built with the red theme.
        PluginDataUtils.getInstance().setWsyRed(true);
        FragmentActivity red = TestSupport.start("u7", null);
        // 0xffff5757 is the expected title colour as ARGB, and the button's background must come
        // from the red drawable resource.
        assertEquals(0xffff5757, ((TextView) red.findViewById(R.id.tv_title_gm)).getCurrentTextColor());
        assertEquals(R.drawable.bg_user_center_function_bar_red_coners_guaimao,
                shadowOf(red.findViewById(R.id.tv_find_back_password_btn_gm).getBackground()).getCreatedFromResId());
    }
}
