/*
 * Shows the final confirmation after a phone change, with fixed text and a success icon that
 * switches to a red variant under the red theme. Its close control is the only thing that reacts
 * to input.
 */
package com.game.sdk.reconstract.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.sdk.reconstract.base.Config;
import com.game.sdk.reconstract.data.PluginDataUtils;

public class NewChangeBindSuccessFragment extends UserBaseFragment implements View.OnClickListener {
    private static final String TAG = NewChangeBindSuccessFragment.class.getName();
    private RelativeLayout close;
    private TextView hint_TV;
    private ImageView success_IV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutByName("fragment_bind_id_success"), null, false);
        close = view.findViewById(getIdByName("rl_close_gm"));
        hint_TV = view.findViewById(getIdByName("tv_new_gm_success"));
        // Text is set in code, replacing whatever the fragment_bind_id_success layout defines.
        hint_TV.setText("修改成功");
        success_IV = view.findViewById(getIdByName("iv_success_gm"));
        if (PluginDataUtils.getInstance().isWsyRed()) {
            // The default icon from the layout stays unless the red theme is active.
            success_IV.setImageResource(Config.getDrawableByName("ic_new_success_red"));
        }
        close.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == close.getId()) {
            // Finishes the activity first and then calls onBacktoCenterPressed, in that order.
            finishActivity();
            onBacktoCenterPressed();
        }
    }
}
