/*
 * A platform DialogFragment showing a fixed bind-success message with one confirm button that
 * reports to the listener.
 */
package com.game.sdk.reconstract.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that the phone is bound; its confirm goes to the listener.
 */
public class BindPhoneResultDialogFragment extends DialogFragment {

    /**
     * Must be set before confirm is pressed, since the click calls it with no null check; a
     * fragment rebuilt by the system starts with it unset.
     */
    private PurchaseSuccessDialogFragment.PurchaseSuccessDialogListener listener;

    public void setListener(PurchaseSuccessDialogFragment.PurchaseSuccessDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("手机绑定成功")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccessConfirm();
                    }
                })
                .create();
    }
}
