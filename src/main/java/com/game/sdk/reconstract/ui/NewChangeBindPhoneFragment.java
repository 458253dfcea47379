/*
 * Collects the verification code that authorises changing a bound phone number and forwards it to
 * the next step. A confirm click posts the code through RegisterManager and, on success, opens
 * NewChangeBindPhoneNextFragment with that code under "oldvCode". The send button checks the phone
 * field before asking RegisterPresenter for a code. While the fragment is resumed, a
 * ContentObserver watches the SMS provider. Each change starts a CursorLoader over the last two
 * minutes of messages, and the newest message carrying the marker phrase has its digit run written
 * into the code field, after which confirm is clicked automatically.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.data.PluginDataUtils;
import com.game.sdk.reconstract.listeners.HttpRequestCallback;
import com.game.sdk.reconstract.manager.LoginPresenter;
import com.game.sdk.reconstract.manager.RegisterManager;
import com.game.sdk.reconstract.presenter.RegisterPresenter;
import com.game.sdk.reconstract.utils.GlobalUtil;
import com.game.sdk.reconstract.utils.LocalBroadcasts;
import com.game.sdk.reconstract.utils.ULogUtil;
import com.game.sdk.reconstract.widget.CountDownButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改绑定界面
 *
 */
public class NewChangeBindPhoneFragment extends UserBaseFragment implements View.OnClickListener, PurchaseSuccessDialogFragment.PurchaseSuccessDialogListener {

    private static final String TAG = NewChangeBindPhoneFragment.class.getName();
    private EditText phoneNumber_ET, vCode_ET;
    private TextView confirm_TV, title_TV;
    private RegisterPresenter registerPresenter;
    private CountDownButton verifyCodeButton_CDB;
    private LoginPresenter loginPresenter;
    private RelativeLayout close_RL;
    /**
     * Result dialog, created lazily by initDialog and reused for every showDialog call.
     */
    private BindPhoneResultDialogFragment resultDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerPresenter = new RegisterPresenter(this);
        // Builds the dialog once with its listener set before any bind result can arrive; later
        // initDialog calls return at once because the field is already set.
        initDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutByName("fragment_change_bind_new_gm"), null, false);
        phoneNumber_ET = view.findViewById(getIdByName("et_change_bind_phone_gm"));
        vCode_ET = view.findViewById(getIdByName("et_v_code_gm"));
        confirm_TV = view.findViewById(getIdByName("tv_next_btn_gm"));
        verifyCodeButton_CDB = view.findViewById(getIdByName("v_code_send_button"));
        close_RL = view.findViewById(getIdByName("rl_close_gm"));
        title_TV = view.findViewById(getIdByName("tv_title_gm"));

        // The red theme recolours the title and send-button text and swaps the confirm background;
        // otherwise the layout's own styling stays.
        if (PluginDataUtils.getInstance().isWsyRed()) {
            title_TV.setTextColor(0xffff5757);
            verifyCodeButton_CDB.setTextColor(0xffff5757);
            confirm_TV.setBackgroundResource(Config.getDrawableByName("bg_user_center_function_bar_red_coners_guaimao"));
        }

        initEvents();
        return view;
    }

    private void initEvents() {
        confirm_TV.setOnClickListener(this);
        verifyCodeButton_CDB.setOnClickListener(this);
        close_RL.setOnClickListener(this);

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
                if (hasFocus) {
                    if (!phoneNumber_ET.getText().toString().isEmpty()) {

                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Confirm submits just the code field's text; the phone check below applies only to the
        // send button.
        if (v.getId() == confirm_TV.getId()) {
            RegisterManager.postDoChangeBind(vCode_ET.getText().toString(), new HttpRequestCallback() {
                @Override
                public void onSuccess(Object data) {
                    super.onSuccess(data);
                    NewChangeBindPhoneNextFragment newChangeBindPhoneNextFragment = NewChangeBindPhoneNextFragment.getFragmentByName(baseActivity, NewChangeBindPhoneNextFragment.class);
                    Bundle bundle = new Bundle();
                    // The code is read from the field again at callback time, so whatever the
                    // field holds when the request returns is what the next step receives.
                    bundle.putString("oldvCode", vCode_ET.getText().toString());
                    newChangeBindPhoneNextFragment.setArguments(bundle);
                    redirectFragment(newChangeBindPhoneNextFragment);
                }

                @Override
                public void onFail(String msg) {
                    super.onFail(msg);
                    // The server message is shown as is and the user stays on this screen to
                    // retry.
                    GlobalUtil.shortToast(msg);
                }
            });

        } else if (v.getId() == verifyCodeButton_CDB.getId()) {
            // A code is requested only once RegisterPresenter.checkPhone accepts the phone text;
            // otherwise a prompt is shown and nothing is sent.
            if (!RegisterPresenter.checkPhone(this.phoneNumber_ET.getText().toString())) {
                GlobalUtil.shortToast("请输入手机号");
                return;
            }
            registerPresenter.doGetVerifyCodeChangeBind(vCode_ET);

        } else if (v.getId() == close_RL.getId()) {
            finishActivity();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loginPresenter = new LoginPresenter(this);
    }

    @Override
    public void sendCodeResult(boolean result, String msg) {
        super.sendCodeResult(result, msg);
        // Only a successful send runs the button's own click handling, fed a throwaway View, so a
        // failed send leaves the button unchanged.
        if (result) {
            verifyCodeButton_CDB.onClick(new View(baseActivity));
        }
    }

    @Override
    public String getVCode() {
        // Trimmed, so a code with surrounding spaces still submits cleanly; getPhone below returns
        // the phone untrimmed.
        return vCode_ET.getEditableText().toString().trim();
    }

    @Override
    public void onBindPhoneSuccess() {
        super.onBindPhoneSuccess();
        GlobalUtil.shortToast("手机绑定成功");
        ULogUtil.d(TAG, "[onBindPhoneSuccess]...");
        // The local broadcast goes out before the dialog is shown, so other listeners in the
        // process learn of the binding even if the dialog is dismissed.
        LocalBroadcasts.sendLocalBroadcast(new Intent().setAction("bc_has_bound_a_phone"));
        showDialog();
    }

    private void showDialog() {
        // Safe to repeat: after the first call initDialog leaves the existing instance alone.
        initDialog();
        resultDialogFragment.show(getActivity().getFragmentManager(), "bind_phone_result");
    }

    private void initDialog() {
        if (resultDialogFragment == null) {
            resultDialogFragment = new BindPhoneResultDialogFragment();
            Bundle bundle = new Bundle();
            // Arguments are set only when the instance is created, so the reused dialog always
            // keeps type 0.
            bundle.putInt("data_for_bind_phone_dialog_type", 0);
            resultDialogFragment.setArguments(bundle);
            // Confirming the dialog calls back into onSuccessConfirm, which leaves this screen.
            resultDialogFragment.setListener(this);
        }
    }

    @Override
    public void onSuccessConfirm() {
        ULogUtil.d(TAG, "[onSuccessConfirm]...");
        onBackPressed();
    }

    @Override
    public String getPhone() {
        return phoneNumber_ET.getEditableText().toString();
    }

    public void initReadSmsLoader() {
        // Returns early only when the fragment is neither added nor visible.
        if (!isAdded() && !isVisible()) return;
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            // Loader id 0: on a repeat call LoaderManager reuses an existing loader with this id
            // instead of creating a new one, so onCreateLoader runs only for the first call.
            loaderManager.initLoader(0, null, new ReadSmsLoaderListener());
        }
    }

    class ReadSmsContentObserver extends ContentObserver {

        public ReadSmsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Every change under the SMS URI leads here; selfChange and uri are ignored and a load
            // is simply requested.
            initReadSmsLoader();
        }
    }

    public class ReadSmsLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
        private Uri URI_SMS_INBOX = Uri.parse("content://sms/");
        /**
         * Only the message text and timestamp are read; newest-first ordering matters to
         * fetchSmsCodeFromCursor.
         */
        private final String[] READ_SMS_PROJECTION = {"body", "date"};
        private final String READ_SMS_SORT_ORDER = "date desc";

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The window starts two minutes before creation: 2*60*1000 = 120000 ms, so with a
            // current time of 1000000 ms only messages dated after 880000 are returned.
            String readSmsWhere = "date >" + (System.currentTimeMillis() - 2 * 60 * 1000);
            return new CursorLoader(baseActivity, URI_SMS_INBOX, READ_SMS_PROJECTION, readSmsWhere, null, READ_SMS_SORT_ORDER);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cursor belongs to the loader and is not closed here.
            fetchSmsCodeFromCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    private void fetchSmsCodeFromCursor(Cursor cursor) {
        if (cursor != null) {
            // Rows arrive newest first, so the loop stops at the most recent message with the
            // marker phrase; empty bodies are skipped.
            while (cursor.moveToNext()) {
                String body = cursor.getString(cursor.getColumnIndex("body"));
                if (TextUtils.isEmpty(body)) continue;
                if (body.contains("您的验证码是")) {
                    String verifyCode = getSmsCode(body);
                    displayVerifyCode(verifyCode);
                    break;
                }
            }
        }
    }

    private String getSmsCode(String smsContent) {
        // Takes the first run of four or more digits: for "您的验证码是 482913，5分钟内有效" the match is
        // 482913, the lone 5 being too short; with no such run the method returns an empty string.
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

    private void displayVerifyCode(String verifyCode) {
        GlobalUtil.shortToast("获取到的验证码是： " + verifyCode);
        // An empty code clears the field, which also keeps the delayed auto-confirm below from
        // firing.
        vCode_ET.setText(verifyCode);
        vCode_ET.setFocusable(true);
        vCode_ET.setFocusableInTouchMode(true);
        vCode_ET.requestFocus();
        // Puts the cursor after the last digit.
        vCode_ET.setSelection(verifyCode.length());

        // 手机号和验证码都已填入时自动点击确认
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both fields are read again after the 300 ms delay, so their contents at that
                // moment decide whether confirm fires.
                String phone = phoneNumber_ET.getText().toString().trim();
                String vCode = vCode_ET.getText().toString().trim();
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(vCode)) {
                    confirm_TV.performClick();
                }
            }
        }, 300);
    }

    /**
     * Handler bound to the looper of the thread constructing the fragment; onChange is delivered
     * there.
     */
    private final ReadSmsContentObserver readSmsContentObserver = new ReadSmsContentObserver(new Handler());

    @Override
    public void onResume() {
        super.onResume();
        baseActivity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, readSmsContentObserver);
        ULogUtil.d(TAG, "进入:[CHANGE_BIND_VIEW] ...");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume, so SMS changes are ignored while the fragment is
        // paused.
        baseActivity.getContentResolver().unregisterContentObserver(readSmsContentObserver);
        ULogUtil.d(TAG, "离开:[CHANGE_BIND_VIEW] ...");
    }

}
