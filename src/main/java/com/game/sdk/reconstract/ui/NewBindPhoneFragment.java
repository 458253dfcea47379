/*
 * Collects a phone number, password and SMS code and binds the phone to the current account. The
 * phone and password must pass RegisterPresenter's static checks before the presenter is asked to
 * send a code or to bind. While the fragment is resumed, a content observer on the SMS provider
 * starts a CursorLoader over messages from the last two minutes. The newest message containing the
 * fixed code phrase has its first run of four or more digits written into the code field, and 300
 * ms later the confirm button is clicked if phone and code are both filled. A successful bind
 * sends a local broadcast and shows a result dialog whose confirm action leaves the screen.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.data.PluginDataUtils;
import com.game.sdk.reconstract.manager.LoginPresenter;
import com.game.sdk.reconstract.presenter.RegisterPresenter;
import com.game.sdk.reconstract.utils.GlobalUtil;
import com.game.sdk.reconstract.utils.LocalBroadcasts;
import com.game.sdk.reconstract.utils.ULogUtil;
import com.game.sdk.reconstract.widget.CountDownButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the purchase dialog listener so that the bind-result dialog, given this fragment
 * through setListener, can call back onSuccessConfirm.
 */
public class NewBindPhoneFragment extends UserBaseFragment implements View.OnClickListener, PurchaseSuccessDialogFragment.PurchaseSuccessDialogListener {

    private static final String TAG = NewBindPhoneFragment.class.getName();

    private EditText phoneNumber_ET;

    private EditText pwd_ET;

    private EditText vCode_ET;

    private TextView confirm_TV;

    private TextView title_TV;

    private CountDownButton verifyCodeButton_CDB;

    private LinearLayout whole_LL;

    /**
     * Created in onCreate with this fragment as its view, so it exists before onCreateView wires
     * the buttons that call it.
     */
    private RegisterPresenter registerPresenter;

    private RelativeLayout close_RL;

    private RelativeLayout back_RL;

    /**
     * Built once by initDialog and reused for every showDialog call.
     */
    private BindPhoneResultDialogFragment resultDialogFragment;

    private LoginPresenter loginPresenter;

    private ImageView password_show;
    private ImageView password_hide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerPresenter = new RegisterPresenter(this);
        // Building the dialog here means it already exists by the time a bind succeeds.
        initDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout's own root params are not resolved against container;
        // attaching is left to the fragment manager.
        View view = inflater.inflate(getLayoutByName("fragment_bind_phone_new_gm"), null, false);
        whole_LL = view.findViewById(getIdByName("ll_register_new_whole_guaimao"));
        phoneNumber_ET = view.findViewById(getIdByName("et_login_entrance_user_phone_gm"));
        pwd_ET = view.findViewById(getIdByName("et_login_entrance_user_password_gm"));
        vCode_ET = view.findViewById(getIdByName("et_v_code_gm"));
        confirm_TV = view.findViewById(getIdByName("tv_find_back_password_btn_gm"));
        verifyCodeButton_CDB = view.findViewById(getIdByName("v_code_send_button"));
        close_RL = view.findViewById(getIdByName("rl_close_gm"));
        back_RL = view.findViewById(getIdByName("rl_back_gm"));
        password_show = view.findViewById(getIdByName("icon_eye_show"));
        password_hide = view.findViewById(getIdByName("icon_eye_hide"));
        // The password starts masked; the two eye icons switch between masked and plain text.
        pwd_ET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        title_TV = view.findViewById(getIdByName("tv_title_gm"));
        // When isWsyRed is set, the title, code button and confirm button take the alternate
        // colour and background drawable.
        if (PluginDataUtils.getInstance().isWsyRed()) {
            title_TV.setTextColor(0xffff5757);
            verifyCodeButton_CDB.setTextColor(0xffff5757);
            confirm_TV.setBackgroundResource(Config.getDrawableByName("bg_user_center_function_bar_red_coners_guaimao"));
        }

        // Swallow clicks on the container
        whole_LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        initEvents();
        return view;
    }

    private void initEvents() {
        confirm_TV.setOnClickListener(this);
        back_RL.setOnClickListener(this);
        close_RL.setOnClickListener(this);
        verifyCodeButton_CDB.setOnClickListener(this);
        password_show.setOnClickListener(this);
        password_hide.setOnClickListener(this);

        phoneNumber_ET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneNumber_ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !phoneNumber_ET.getText().toString().isEmpty()) {

                }
            }
        });
        pwd_ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !pwd_ET.getText().toString().isEmpty()) {

                }
            }
        });

        pwd_ET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == confirm_TV.getId()) {
            bindPhone();
        } else if (v.getId() == verifyCodeButton_CDB.getId()) {
            // Only the phone is checked before a code is requested; the code field itself is
            // handed to the presenter.
            if (RegisterPresenter.checkPhone(phoneNumber_ET.getText().toString())) {
                registerPresenter.doGetVerifyCode(vCode_ET);
            } else {
                GlobalUtil.shortToast("请输入手机号");
            }
        } else if (v.getId() == back_RL.getId()) {
            // Back and close both pop this fragment in the same way.
            onBackPressed();
        } else if (v.getId() == close_RL.getId()) {
            onBackPressed();
        } else if (v.getId() == password_hide.getId()) {
            /**如果占位符被选，点击后将密码显示*/
            NewLoginHasAccount.PwdShow(pwd_ET, password_hide, password_show);
        } else if (v.getId() == password_show.getId()) {
            /**如果密码显示， 点击后占位*/
            NewLoginHasAccount.PwdHide(pwd_ET, password_hide, password_show);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loginPresenter = new LoginPresenter(this);
    }

    /**
     * Called with the result of a code request; on success it starts the CountDownButton's own
     * click handling.
     */
    @Override
    public void sendCodeResult(boolean result, String msg) {
        super.sendCodeResult(result, msg);
        if (result) {
            // The button's onClick is called directly rather than through performClick, so the
            // fragment's listener on that button is not entered again and no second code request
            // is sent.
            verifyCodeButton_CDB.onClick(new View(baseActivity));
        }
    }

    private void registerAccount() {
        if (RegisterPresenter.checkPhone(getPhone()) && RegisterPresenter.checkPassport(getPassword())) {
            registerPresenter.doRegister();
        }
    }

    private void resetPwd() {
        if (RegisterPresenter.checkPhone(getPhone()) && RegisterPresenter.checkPassport(getPassword())) {
            registerPresenter.doForgetPassword();
        }
    }

    /**
     * Binding proceeds only when both the phone and password checks pass; otherwise nothing is
     * sent.
     */
    private void bindPhone() {
        if (RegisterPresenter.checkPhone(getPhone()) && RegisterPresenter.checkPassport(getPassword())) {
            registerPresenter.doBindPhone();
        }
    }

    @Override
    public String getVCode() {
        // The code is trimmed, while getPhone and getPassword return the raw text, spaces
        // included.
        return vCode_ET.getEditableText().toString().trim();
    }

    @Override
    public void resetPwdSuccess(String msg) {
        super.resetPwdSuccess(msg);
    }

    @Override
    public void onBindPhoneSuccess() {
        super.onBindPhoneSuccess();
        GlobalUtil.shortToast("手机绑定成功");
        ULogUtil.d(TAG, "[onBindPhoneSuccess]...");
        // 广播通知绑定成功
        Intent intent = new Intent();
        // Receivers must filter on this exact action string to learn that a phone was bound.
        intent.setAction("bc_has_bound_a_phone");
        LocalBroadcasts.sendLocalBroadcast(intent);

        showDialog();
    }

    private void showDialog() {
        initDialog();
        // Uses the activity's framework fragment manager under the tag bind_phone_result.
        resultDialogFragment.show(getActivity().getFragmentManager(), "bind_phone_result");
    }

    private void initDialog() {
        // The null check makes repeated calls reuse one dialog instance with the same arguments
        // and listener.
        if (resultDialogFragment == null) {
            resultDialogFragment = new BindPhoneResultDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("data_for_bind_phone_dialog_type", 0);
            resultDialogFragment.setArguments(bundle);
            resultDialogFragment.setListener(this);
        }
    }

    /**
     * Runs when the user confirms the success dialog, and leaves this screen.
     */
    @Override
    public void onSuccessConfirm() {
        ULogUtil.d(TAG, "[onSuccessConfirm]...");
        onBackPressed();
    }

    @Override
    public String getPhone() {
        // Exposes the field text to code holding this fragment, such as the RegisterPresenter
        // built with it.
        return phoneNumber_ET.getEditableText().toString();
    }

    @Override
    public String getPassword() {
        return pwd_ET.getEditableText().toString();
    }
    //--------------------readSMS start-----------------------------//

    public void initReadSmsLoader() {
        // initLoader reuses a loader already created under LoaderID_Read_Sms, so repeated SMS
        // notifications do not stack up new loaders.
        if (isAdded() || isVisible()) {
            LoaderManager loaderManager = getLoaderManager();
            if (loaderManager != null) {
                loaderManager.initLoader(LoaderID_Read_Sms, null, new ReadSmsLoaderListener());
            }
        }
    }

    /**
     * Queries the SMS provider for body and date, newest first, and hands the resulting cursor to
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
            // Example: at now = 1,000,000 ms, the selection is "date >880000", and rows come back
            // sorted newest first.
            return new CursorLoader(baseActivity, URI_SMS_INBOX, READ_SMS_PROJECTION, readSmsWhere, null, READ_SMS_SORT_ORDER);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The CursorLoader owns and closes this cursor, so it is only read here.
            fetchSmsCodeFromCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    class ReadSmsContentObserver extends ContentObserver {

        /**
         * The handler decides which thread onChange runs on.
         */
        public ReadSmsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Any change under the SMS URI triggers a reload through the loader rather than a
            // query on this thread.
            initReadSmsLoader();
        }
    }

    /**
     * Walks rows newest first and stops at the first body containing the code phrase; a null
     * cursor, or one with no match, changes nothing.
     */
    private void fetchSmsCodeFromCursor(Cursor cursor) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String body = cursor.getString(cursor.getColumnIndex("body"));

                if (!TextUtils.isEmpty(body) && body.contains("您的验证码是")) {
                    String verifyCode = getSmsCode(body);
                    displayVerifyCode(verifyCode);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first run of at least four digits. For "code 12 is 345678, valid 5 min" it
     * returns "345678"; with no such run it returns an empty string.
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

    /**
     * One loader per fragment, so a fixed ID of 0 is enough for initLoader to find it again.
     */
    private final static int LoaderID_Read_Sms = 0;

    /**
     * Shows the code in a toast, fills and focuses the field, and puts the cursor at the end; an
     * empty code gives a selection at 0.
     */
    private void displayVerifyCode(String verifyCode) {
        GlobalUtil.shortToast("获取到的验证码是： " + verifyCode);
        vCode_ET.setText(verifyCode);
        vCode_ET.setFocusable(true);
        vCode_ET.setFocusableInTouchMode(true);
        vCode_ET.requestFocus();
        vCode_ET.setSelection(verifyCode.length());

        // Submit automatically once phone and code are filled in
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String phone = phoneNumber_ET.getText().toString().trim();
                String vCode = vCode_ET.getText().toString().trim();

                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(vCode)) {
                    // performClick goes through onClick, so bindPhone's phone and password checks
                    // still apply before anything is sent.
                    confirm_TV.performClick();
                }
            }
        }, 300);
    }

    /**
     * Created with the fragment, so the same observer instance is registered in onResume and
     * removed in onPause.
     */
    private final ReadSmsContentObserver readSmsContentObserver = new ReadSmsContentObserver(new Handler());

    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants true, changes to child URIs under the SMS provider also reach
        // the observer.
        baseActivity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, readSmsContentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering in onPause keeps the observer from reloading SMS while the fragment is not
        // in the foreground.
        baseActivity.getContentResolver().unregisterContentObserver(readSmsContentObserver);
    }

    //--------------------readSMS end-----------------------------//

}
