/*
 * Routes dialog clicks to RanBilling by a fixed mode: mode 0 passes the clicked position to
 * confirmBuy, any other starts reconcile and shows a translated toast.
 */
package com.dorvania.client;

import android.content.DialogInterface;

/** Mode 0 confirms the chosen item; any other mode rechecks purchases. */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final RanBilling billing;

    public ConfirmClickListener(RanBilling billing, int mode) { this.mode = mode; this.billing = billing; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
            // which is the dialog's clicked item position, passed on unchanged.
            billing.confirmBuy(which);
            return;

        default:
            billing.reconcile();
            billing.toast(ClientUtils.translate("Checking purchases\u2026"));
            return;
        }
    }
}
