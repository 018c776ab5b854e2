// Stand-in for Play Billing's client base as app.billing.DispatchTask uses it: the purchases
// listener (f.c), the setup listener (A_3) and usage logging (z).
package com.android.billingclient.api;

public abstract class c_2 extends BillingClient {
    /** The builder the client was made with; its field c is the PurchasesUpdatedListener. */
    public final a f;
    public BillingClientStateListener A_3;

    protected c_2(a builder) {
        this.f = builder;
    }

    /** Usage logging; the stand-in keeps none. */
    public void z(int apiId, int reason, BillingResult result) {
    }
}
