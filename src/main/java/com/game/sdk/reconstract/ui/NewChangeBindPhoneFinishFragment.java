/*
 * Final step of changing the bound phone: the new number arrives in the arguments under "phone"
 * and is shown, a code can be sent to it, and confirm submits the old code (argument "oldvCode")
 * together with the newly typed code. On success the cached user's phone is replaced and saved,
 * then a success fragment replaces this one. On failure, a failure fragment receives the server
 * message under "failMsg". While the fragment is resumed, an SMS content observer starts a loader
 * over the last two minutes of messages, and the newest one containing the code phrase fills the
 * code field.
 */
package com.game.sdk.reconstract.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.sdk.reconstract.base.BaseResult;
import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.data.PluginDataUtils;
import com.game.sdk.reconstract.listeners.HttpRequestCallback;
import com.game.sdk.reconstract.manager.FileUserInfoManager;
import com.game.sdk.reconstract.manager.LoginPresenter;
import com.game.sdk.reconstract.manager.RegisterManager;
import com.game.sdk.reconstract.presenter.RegisterPresenter;
import com.game.sdk.reconstract.presenter.UserModel;
import com.game.sdk.reconstract.utils.AppInfoUtils;
import com.game.sdk.reconstract.utils.GlobalUtil;
import com.game.sdk.reconstract.utils.LocalBroadcasts;
import com.game.sdk.reconstract.utils.ULogUtil;
import com.game.sdk.reconstract.widget.CountDownButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the purchase dialog listener so the bind-result dialog can call back
 * onSuccessConfirm.
 */
public class NewChangeBindPhoneFinishFragment extends UserBaseFragment implements View.OnClickListener, PurchaseSuccessDialogFragment.PurchaseSuccessDialogListener {

    private static final String TAG = NewChangeBindPhoneFinishFragment.class.getName();

    private EditText vCode_ET;

    private TextView confirm_TV;

    /**
     * Shows the new number taken from the arguments by setData.
     */
    private TextView Phone_TV;

    private TextView title_TV;

    private CountDownButton verifyCodeButton_CDB;

    private RegisterPresenter registerPresenter;

    private RelativeLayout close_RL;

    private RelativeLayout back_RL;

    /**
     * Built once by initDialog and reused for every showDialog call.
     */
    private BindPhoneResultDialogFragment resultDialogFragment;

    private LoginPresenter loginPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view exists, with this fragment as the presenter's view.
        registerPresenter = new RegisterPresenter(this);
        initDialog();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout's root params are not resolved against container.
        View view = inflater.inflate(getLayoutByName("fragment_change_bind_final_new_gm"), null, false);

        Phone_TV = view.findViewById(getIdByName("tv_change_bind_new_phone_gm_gm"));
        confirm_TV = view.findViewById(getIdByName("tv_finish_btn_gm"));
        verifyCodeButton_CDB = view.findViewById(getIdByName("v_code_send_button"));
        close_RL = view.findViewById(getIdByName("rl_close_gm"));
        back_RL = view.findViewById(getIdByName("rl_bind_phone_final_back_gm"));
        vCode_ET = view.findViewById(getIdByName("et_change_bind_code_gm"));
        title_TV = view.findViewById(getIdByName("tv_title_gm"));
        // When isWsyRed is set, title, confirm button and code button take the alternate colour
        // and drawable.
        if (PluginDataUtils.getInstance().isWsyRed()) {
            title_TV.setTextColor(0xffff5757);
            confirm_TV.setBackgroundResource(Config.getDrawableByName("bg_user_center_function_bar_red_coners_guaimao"));
            verifyCodeButton_CDB.setTextColor(0xffff5757);
        }
        initEvents();
        return view;
    }

    private void initEvents() {
        confirm_TV.setOnClickListener(this);
        verifyCodeButton_CDB.setOnClickListener(this);
        close_RL.setOnClickListener(this);
        back_RL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == confirm_TV.getId()) {//完成
            // An empty code field stops the request and only shows a toast.
            if (!TextUtils.isEmpty(vCode_ET.getText())) {
                // Sends the old code, the new code and the new phone; the callback picks the next
                // screen.
                RegisterManager.postDoChangeBindFinal(getOldVcode(), vCode_ET.getText().toString(), getArguments().getString("phone"), new HttpRequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        super.onSuccess(data);
                        // The in-memory user is updated first, then persisted, so the saved copy
                        // carries the new phone.
                        UserModel.getInstance().getUser().phone = getArguments().getString("phone");
                        FileUserInfoManager.getInstance().saveUser(UserModel.getInstance().getUser());
                        NewChangeBindSuccessFragment newChangeBindSuccessFragment = NewChangeBindSuccessFragment.getFragmentByName(getActivity(), NewChangeBindSuccessFragment.class);
                        redirectFragmentCantGoBackNew(newChangeBindSuccessFragment);
                    }

                    @Override
                    public void onFail(String msg) {
                        super.onFail(msg);
                        // The failure screen reads the server message from its arguments under
                        // failMsg.
                        NewChangeBindFailFragment newChangeBindFailFragment = NewChangeBindFailFragment.getFragmentByName(baseActivity, NewChangeBindFailFragment.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("failMsg", msg);
                        newChangeBindFailFragment.setArguments(bundle);
                        redirectFragmentCantGoBackNew(newChangeBindFailFragment);

                    }
                });
            } else {
                GlobalUtil.shortToast("请输入验证码");
            }

        } else if (v.getId() == verifyCodeButton_CDB.getId()) {//获取验证码
            // Sends the code to the new phone from the arguments, not to anything typed on this
            // screen.
            doGetVerifyCodeChangeNewBind(vCode_ET);
        } else if (v.getId() == close_RL.getId()) {//关闭
            // Close finishes the activity and then runs the return-to-center handling.
            finishActivity();
            onBacktoCenterPressed();
        } else if (v.getId() == back_RL.getId()) {//返回
            onBackPressed();
        }

    }

    /**
     * Requires an arguments bundle; a missing phone leaves the text view unchanged.
     */
    public void setData() {
        if (getArguments().getString("phone") != null) {
            Phone_TV.setText(getArguments().getString("phone"));
        }
    }

    /**
     * A missing oldvCode argument yields an empty string rather than null, so the final request
     * always gets a string.
     */
    public String getOldVcode() {
        if (getArguments().getString("oldvCode") != null) {
            return getArguments().getString("oldvCode");
        } else {
            return "";
        }

    }

    public void doGetVerifyCodeChangeNewBind(final EditText editText) {
        // The second argument is passed as an empty string.
        RegisterManager.postGetVerifyCodeChangeBind(getArguments().getString("phone"), "", new HttpRequestCallback() {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);

                // Reports success through sendCodeResult, which starts the countdown, before the
                // response data is used.
                sendCodeResult(true, "");
                GlobalUtil.shortToast("验证码发送成功，请注意查收~");
                BaseResult baseResult = (BaseResult) data;
                // The response is cast to BaseResult, and its firstNum is passed along with the
                // code field.
                AppInfoUtils.setETHindAndFocusable(editText, baseResult.firstNum);
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                GlobalUtil.shortToast(msg);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setData runs here because Phone_TV is only assigned in onCreateView.
        setData();
        loginPresenter = new LoginPresenter(this);
    }

    @Override
    public void sendCodeResult(boolean result, String msg) {
        super.sendCodeResult(result, msg);
        if (result) {
            // Calling the button's onClick directly, rather than performClick, keeps this
            // fragment's listener from being entered again and sending another code request.
            verifyCodeButton_CDB.onClick(new View(baseActivity));
        }
    }

    @Override
    public String getVCode() {
        // Returns the trimmed code field text.
        return vCode_ET.getEditableText().toString().trim();
    }

    @Override
    public void onBindPhoneSuccess() {
        super.onBindPhoneSuccess();

        // 广播通知绑定成功
        Intent intent = new Intent();
        // Receivers must filter on this exact action string.
        intent.setAction("bc_has_bound_a_phone");
        LocalBroadcasts.sendLocalBroadcast(intent);

        showDialog();
    }

    private void showDialog() {
        initDialog();
        // Shown through the activity's framework fragment manager under the tag bind_phone_result.
        resultDialogFragment.show(getActivity().getFragmentManager(), "bind_phone_result");
    }

    private void initDialog() {
        // The null check means every call after the first reuses the same dialog.
        if (resultDialogFragment == null) {
            resultDialogFragment = new BindPhoneResultDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("data_for_bind_phone_dialog_type", 0);
            resultDialogFragment.setArguments(bundle);
            resultDialogFragment.setListener(this);
        }
    }

    @Override
    public void onSuccessConfirm() {
        ULogUtil.d(TAG, "[onSuccessConfirm]...");
        onBackPressed();
    }

    //--------------------readSMS start-----------------------------//

    public void initReadSmsLoader() {
        // initLoader reuses a loader already registered under LoaderID_Read_Sms instead of
        // creating another on each SMS change.
        if (isAdded() || isVisible()) {
            LoaderManager loaderManager = getLoaderManager();
            if (loaderManager != null) {
                loaderManager.initLoader(LoaderID_Read_Sms, null, new ReadSmsLoaderListener());
            }
        }
    }

    /**
     * Queries the SMS provider for body and date, newest first, and hands the cursor to
     * fetchSmsCodeFromCursor.
     */
    public class ReadSmsLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        private Uri URI_SMS_INBOX = Uri.parse("content://sms/");

        private final String[] READ_SMS_PROJECTION = {"body", "date"};

        private final String READ_SMS_SORT_ORDER = "date desc";

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only messages from the last two minutes
            String readSmsWhere = "date >" + (System.currentTimeMillis() - 120 * 1000L);
            // Example: at now = 500,000 ms, the selection is "date >380000", so only messages from
            // the last 120 seconds are read.
            return new CursorLoader(baseActivity, URI_SMS_INBOX, READ_SMS_PROJECTION, readSmsWhere, null, READ_SMS_SORT_ORDER);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The loader owns and closes this cursor.
            fetchSmsCodeFromCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    class ReadSmsContentObserver extends ContentObserver {

        public ReadSmsContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Any change under the SMS URI starts or reuses the loader.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            initReadSmsLoader();
        }
    }

    /**
     * A null cursor, or one without the code phrase, leaves the code field unchanged.
     */
    private void fetchSmsCodeFromCursor(Cursor cursor) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String body = cursor.getString(cursor.getColumnIndex("body"));

                // The first matching message ends the loop, and its code goes into the code field.
                if (!TextUtils.isEmpty(body) && body.contains("您的验证码是")) {
                    vCode_ET.setText(getSmsCode(body));
                    break;
                }
            }
        }
    }

    /**
     * Returns the first run of four or more digits. For "code is 4821, 10 min" it returns "4821";
     * with no such run it returns an empty string.
     */
    private String getSmsCode(String smsContent) {
        Pattern pattern = Pattern.compile("[0-9]{4,}");
        Matcher m = pattern.matcher(smsContent);
        while (m.find()) {
            String group = m.group();
            if (group != null && group.length() >= 4) {
                return group;
            }
        }
        return "";
    }

    private final static int LoaderID_Read_Sms = 0;

    /**
     * A single instance, so onPause unregisters exactly the observer that onResume registered.
     */
    private final ReadSmsContentObserver readSmsContentObserver = new ReadSmsContentObserver(new Handler());

    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants true, changes to child SMS URIs also notify the observer.
        baseActivity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, readSmsContentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the observer when paused stops SMS reloads while the fragment is in the
        // background.
        baseActivity.getContentResolver().unregisterContentObserver(readSmsContentObserver);
    }

    //--------------------readSMS end-----------------------------//

}
