/*
 * Runs RanBilling sheet work in whatever thread executes it, chosen by a mode fixed at
 * construction, so one class serves the show, render and refresh posts.
 */
package com.dorvania.client;

/** UI-thread work for RanBilling: mode 0 shows the sheet, 1 renders it, any other re-renders it if it is showing. */
public final class BillingUiTask implements Runnable {
    public final int mode;
    public final RanBilling billing;

    public BillingUiTask(RanBilling billing, int mode) {
        this.mode = mode;
        this.billing = billing;
    }

    @Override public final void run() {
        switch (mode) {
        case 0:
            billing.showSheet();
            return;

        case 1:
            billing.renderSheet();
            // The toast needs both an unpaused state and a positive balance; owed 250 shows the
            // message with 250 substituted.
            if (!billing.paused && billing.owed > 0) {
                billing.toast(ClientUtils.format("Refund recovery: %d E-Points are owed from a refunded purchase. Your next purchase repays this first.",
                        billing.owed));
            }
            return;

        default:
            try {
                // A closed sheet stays closed; an open one is dismissed and rebuilt, and any
                // exception from either step is swallowed.
                if (billing.sheet != null && billing.sheet.isShowing()) {
                    billing.sheet.dismiss();
                    billing.renderSheet();
                }
            } catch (Throwable ignored) {}
            return;
        }
    }
}
