/*
 * Second step of changing a bound phone: takes the new number and passes it on. Confirm accepts
 * the text only if RegisterPresenter.checkPhone passes and it is exactly 11 characters. It then
 * opens NewChangeBindPhoneFinishFragment with the number under "phone" and, when the first step
 * supplied it, the earlier code under "oldvCode". Close finishes the activity.
 */
package com.game.sdk.reconstract.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.data.PluginDataUtils;
import com.game.sdk.reconstract.manager.LoginPresenter;
import com.game.sdk.reconstract.presenter.RegisterPresenter;
import com.game.sdk.reconstract.utils.GlobalUtil;
import com.game.sdk.reconstract.utils.ULogUtil;

/**
 * 修改绑定界面2
 *
 */
public class NewChangeBindPhoneNextFragment extends UserBaseFragment implements View.OnClickListener, PurchaseSuccessDialogFragment.PurchaseSuccessDialogListener {

    private static final String TAG = NewChangeBindPhoneNextFragment.class.getName();
    private EditText phoneNumber_ET;
    private TextView confirm_TV, title_TV;
    private RegisterPresenter registerPresenter;
    private LoginPresenter loginPresenter;
    private RelativeLayout close_RL;
    /**
     * Created in onCreate with this fragment as its listener.
     */
    private BindPhoneResultDialogFragment resultDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerPresenter = new RegisterPresenter(this);
        initDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutByName("fragment_change_bind_next_new_gm"), null, false);
        phoneNumber_ET = view.findViewById(getIdByName("et_change_bind_phone_gm"));
        confirm_TV = view.findViewById(getIdByName("tv_next_btn_gm"));
        close_RL = view.findViewById(getIdByName("rl_close_gm"));
        title_TV = view.findViewById(getIdByName("tv_title_gm"));
        if (PluginDataUtils.getInstance().isWsyRed()) {
            title_TV.setTextColor(0xffff5757);
            confirm_TV.setBackgroundResource(Config.getDrawableByName("bg_user_center_function_bar_red_coners_guaimao"));
        }

        initEvents();
        return view;
    }

    private void initEvents() {
        confirm_TV.setOnClickListener(this);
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
        if (v.getId() == confirm_TV.getId()) {
            // Both checks must pass: "13800138000" has 11 characters and can proceed, while
            // "1380013800" fails the length test even if checkPhone accepts it.
            if (RegisterPresenter.checkPhone(this.phoneNumber_ET.getText().toString()) && this.phoneNumber_ET.getText().toString().length() == 11) {
                NewChangeBindPhoneFinishFragment newChangeBindPhoneFinishFragment = NewChangeBindPhoneFinishFragment.getFragmentByName(baseActivity, NewChangeBindPhoneFinishFragment.class);
                Bundle bundle = new Bundle();
                bundle.putString("phone", this.phoneNumber_ET.getText().toString());
                // Copied only when the first step put it in; otherwise the finish fragment
                // receives just the phone.
                if (getArguments().getString("oldvCode") != null)
                    bundle.putString("oldvCode", getArguments().getString("oldvCode"));
                newChangeBindPhoneFinishFragment.setArguments(bundle);
                redirectFragment(newChangeBindPhoneFinishFragment);
            } else {
                // The user stays on this step until a valid number is entered.
                GlobalUtil.shortToast("请输入正确手机号");
            }


        } else if (v.getId() == close_RL.getId()) {
            finishActivity();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loginPresenter = new LoginPresenter(this);
    }

    private void initDialog() {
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
        // Confirming the result dialog returns to the previous screen.
        onBackPressed();
    }

    @Override
    public String getPhone() {
        return phoneNumber_ET.getEditableText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
