/*
 * Drives the three-step change of the bound phone in AccountSecurityActivity against an in-process
 * AccountServer: first a code for the bound phone, then the new number, then a code sent to that
 * number. Each test gets a fresh server and user u9 with a bound phone, so the activity opens on
 * the change screen. The tests read the generated codes straight from the server's maps.
 */
package com.game.sdk.reconstract;

import static com.game.sdk.reconstract.TestSupport.click;
import static com.game.sdk.reconstract.TestSupport.screen;
import static com.game.sdk.reconstract.TestSupport.text;
import static com.game.sdk.reconstract.TestSupport.type;
import static com.game.sdk.reconstract.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.game.sdk.reconstract.presenter.UserModel;
import com.game.sdk.reconstract.stub.AccountServer;
import com.game.sdk.reconstract.ui.NewChangeBindFailFragment;
import com.game.sdk.reconstract.ui.NewChangeBindPhoneFinishFragment;
import com.game.sdk.reconstract.ui.NewChangeBindPhoneNextFragment;
import com.game.sdk.reconstract.ui.NewChangeBindSuccessFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ChangeBindTest {

    private static final String NEW_PHONE = "13700000002";

    private AccountServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = TestSupport.start("u9", "13800000001");
    }

    @After
    public void tearDown() {
        // Frees the port so that the next test's server can bind it.
        server.stop();
    }

    /**
     * The test takes the disabled button as the sign that the send was handled. The toast is the
     * app's own text, which is longer than the server's msg.
     */
    private void sendNewPhoneCode() throws InterruptedException {
        click(activity, R.id.v_code_send_button);
        waitFor(() -> !activity.findViewById(R.id.v_code_send_button).isEnabled());
        assertEquals("验证码发送成功，请注意查收~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesTheBoundPhoneThroughTheThreeSteps() throws Exception {
        TestSupport.toFinish(activity, server, NEW_PHONE);
        assertEquals(NEW_PHONE, text(activity, R.id.tv_change_bind_new_phone_gm_gm));
        sendNewPhoneCode();

        // The finish step's code is stored under the new phone, not under uid:u9.
        type(activity, R.id.et_change_bind_code_gm, server.codes.get(NEW_PHONE));
        click(activity, R.id.tv_finish_btn_gm);
        waitFor(() -> screen(activity) instanceof NewChangeBindSuccessFragment);

        // This is the msg the server returns only when both the step-one code and this one match.
        assertEquals("修改成功", text(activity, R.id.tv_new_gm_success));
        assertEquals(NEW_PHONE, UserModel.getInstance().getUser().phone);
        assertEquals(NEW_PHONE, server.phones.get("u9"));
        assertEquals(NEW_PHONE, TestSupport.savedPhone(activity));
        // An empty back stack means the result page replaced the steps, so close finishes the
        // activity.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        click(activity, R.id.rl_close_gm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongFinalCodeEndsOnTheFailPage() throws Exception {
        TestSupport.toFinish(activity, server, NEW_PHONE);
        sendNewPhoneCode();
        String code = server.codes.get(NEW_PHONE);
        // Types a code that surely differs from the one sent: 111111 if the server happened to
        // send 000000.
        type(activity, R.id.et_change_bind_code_gm, code.equals("000000") ? "111111" : "000000");
        click(activity, R.id.tv_finish_btn_gm);
        waitFor(() -> screen(activity) instanceof NewChangeBindFailFragment);

        assertEquals("验证码错误，修改绑定失败", text(activity, R.id.tv_change_bind_fail_msg_gm));
        assertEquals("13800000001", UserModel.getInstance().getUser().phone);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        click(activity, R.id.rl_close_gm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepsRejectBadInputAndBackReturnsToNext() throws Exception {
        // No code was sent, so the server holds none for uid:u9 and rejects the one typed. The
        // answer arrives asynchronously, hence waitFor.
        type(activity, R.id.et_v_code_gm, "123456");
        click(activity, R.id.tv_next_btn_gm);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        TestSupport.toNext(activity, server);
        type(activity, R.id.et_change_bind_phone_gm, "1370000000");
        click(activity, R.id.tv_next_btn_gm);
        // Ten digits are refused before any waiting: the toast is checked after one idle, and the
        // screen stays on Next.
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity) instanceof NewChangeBindPhoneNextFragment);

        type(activity, R.id.et_change_bind_phone_gm, NEW_PHONE);
        click(activity, R.id.tv_next_btn_gm);
        click(activity, R.id.tv_finish_btn_gm);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity) instanceof NewChangeBindPhoneFinishFragment);
        // Finish sits on the back stack, so its back button returns to Next and the activity stays
        // open.
        click(activity, R.id.rl_bind_phone_final_back_gm);
        assertTrue(screen(activity) instanceof NewChangeBindPhoneNextFragment);
        assertFalse(activity.isFinishing());
    }
}
