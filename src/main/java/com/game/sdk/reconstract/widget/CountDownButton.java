/*
 * A TextView that, when a click is routed to its onClick, disables itself and shows the seconds
 * left for one minute, then restores its label. It does not register itself as its own click
 * listener.
 */
package com.game.sdk.reconstract.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The send-code button: a click disables it and counts the seconds down before it can send again.
 */
public class CountDownButton extends TextView implements View.OnClickListener {

    private static final long COUNT_DOWN_MILLIS = 60 * 1000L;

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // Captured before the countdown overwrites the label, so onFinish can put the original
        // text back.
        final CharSequence text = getText();
        setEnabled(false);
        new CountDownTimer(COUNT_DOWN_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59500 ms left shows 59.
                setText(millisUntilFinished / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                setText(text);
                setEnabled(true);
            }
        }.start();
    }
}
