/*
 * Shows the failure message passed in the arguments under failMsg, and on the close button ends
 * the host activity.
 */
package com.game.sdk.reconstract.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Fail page of the change-binding flow, showing the server's message and a close button.
 */
public class NewChangeBindFailFragment extends UserBaseFragment implements View.OnClickListener {
    private RelativeLayout close;
    private TextView failMsg_TV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(getLayoutByName("fragment_change_bind_fail_gm"), null, false);
        close = view.findViewById(getIdByName("rl_close_gm"));
        failMsg_TV = view.findViewById(getIdByName("tv_change_bind_fail_msg_gm"));
        // Requires an arguments Bundle; without one getArguments returns null and this throws. A
        // missing failMsg key only leaves the text empty.
        failMsg_TV.setText(getArguments().getString("failMsg"));
        close.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == close.getId()) {
            // finish only marks the activity to close, so the pop after it still runs and clears
            // every back-stack entry of the flow.
            finishActivity();
            onBacktoCenterPressed();
        }
    }
}
