// Stand-in for Play Billing's BillingClient.Builder: builds the stand-in store's client.
package com.android.billingclient.api;

import android.app.Activity;

import app.options.PendingPurchasesOptions;

public final class a {
    public PendingPurchasesOptions a;
    public PurchasesUpdatedListener c;
    public boolean d;

    public a(Activity activity) {
    }

    public BillingClientImpl a() {
        return new BillingClientImpl(this);
    }
}
