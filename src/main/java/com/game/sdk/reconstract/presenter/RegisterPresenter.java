/*
 * Turns account-screen actions into account server calls and routes the answers back to the
 * screen. Each do-method reads phone, password and code from the view's getters at the moment of
 * the call and passes a callback that runs on the main thread. A successful bind also updates the
 * cached user and rewrites the saved user file, while failures show the server's message as a
 * toast.
 */
package com.game.sdk.reconstract.presenter;

import android.widget.EditText;

import com.game.sdk.reconstract.base.BaseResult;
import com.game.sdk.reconstract.listeners.HttpRequestCallback;
import com.game.sdk.reconstract.manager.FileUserInfoManager;
import com.game.sdk.reconstract.manager.RegisterManager;
import com.game.sdk.reconstract.model.User;
import com.game.sdk.reconstract.ui.UserBaseFragment;
import com.game.sdk.reconstract.utils.AppInfoUtils;
import com.game.sdk.reconstract.utils.GlobalUtil;

public class RegisterPresenter {

    private UserBaseFragment view;

    public RegisterPresenter(UserBaseFragment view) {
        this.view = view;
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean checkPhone(String phone) {
        // matches needs the whole string to fit, so no anchors are needed. Example: 13800138000
        // passes, while 1380013800 (10 digits), 23800138000 and 1380013800a fail.
        return phone != null && phone.matches("1[0-9]{10}");
    }

    /**
     * A password the server accepts: 6 to 20 characters.
     */
    public static boolean checkPassport(String password) {
        // Counts UTF-16 chars only, with no check on which characters: 123456 and a 20-char string
        // pass, while 5 or 21 chars fail.
        return password != null && password.length() >= 6 && password.length() <= 20;
    }

    public void doGetVerifyCode(EditText editText) {
        RegisterManager.postGetVerifyCode(view.getPhone(), new VerifyCodeCallback(editText));
    }

    public void doGetVerifyCodeChangeBind(EditText editText) {
        // Differs from doGetVerifyCode only in the type sent with the request.
        RegisterManager.postGetVerifyCodeChangeBind(view.getPhone(), RegisterManager.CODE_TYPE_CHANGE_BIND, new VerifyCodeCallback(editText));
    }

    public void doBindPhone() {
        // Captured before the request, so the phone stored on success is the one that was sent,
        // even if the field changes meanwhile.
        final String phone = view.getPhone();
        RegisterManager.postBindPhone(phone, view.getPassword(), view.getVCode(), new HttpRequestCallback() {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                // Changes the shared cached User in place, so every holder sees the new phone
                // before the file is written and the view is told.
                User user = UserModel.getInstance().getUser();
                user.phone = phone;
                FileUserInfoManager.getInstance().saveUser(user);
                view.onBindPhoneSuccess();
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                GlobalUtil.shortToast(msg);
            }
        });
    }

    public void doRegister() {
        RegisterManager.postRegister(view.getPhone(), view.getPassword(), view.getVCode(), new HttpRequestCallback() {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                // A registration only shows the server's message; nothing is cached or saved here.
                GlobalUtil.shortToast(((BaseResult) data).msg);
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                GlobalUtil.shortToast(msg);
            }
        });
    }

    public void doForgetPassword() {
        RegisterManager.postForgetPassword(view.getPhone(), view.getPassword(), view.getVCode(), new HttpRequestCallback() {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                view.resetPwdSuccess(((BaseResult) data).msg);
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                GlobalUtil.shortToast(msg);
            }
        });
    }

    /**
     * On a sent code the view starts its countdown, and the code field takes the code's leading
     * digits as its hint, and focus; else the server's message shows.
     */
    private class VerifyCodeCallback extends HttpRequestCallback {

        /**
         * The code input that gets the hint and focus; each request has its own callback with its
         * own field.
         */
        private final EditText editText;

        VerifyCodeCallback(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onSuccess(Object data) {
            super.onSuccess(data);
            view.sendCodeResult(true, "验证码发送成功，请注意查收~");
            // The view is told first, then the field gets the leading digits as its hint; if the
            // server sent no firstNum, optString gave an empty string, so the hint is empty.
            AppInfoUtils.setETHindAndFocusable(editText, ((BaseResult) data).firstNum);
        }

        @Override
        public void onFail(String msg) {
            super.onFail(msg);
            view.sendCodeResult(false, msg);
        }
    }
}
