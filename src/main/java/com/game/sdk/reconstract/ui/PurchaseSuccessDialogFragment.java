package com.game.sdk.reconstract.ui;

/**
 * Only carries the confirm-listener interface that the bind result dialog uses.
 */
public class PurchaseSuccessDialogFragment {

    public interface PurchaseSuccessDialogListener {
        void onSuccessConfirm();
    }
}
