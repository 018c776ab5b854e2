// Stand-in for Play Billing's BillingClient: consume, launch the purchase flow, query products.
package com.android.billingclient.api;

import android.app.Activity;

import app.support.EmptyStub;

import com.dorvania.client.BillingListener;

public abstract class BillingClient {
    /** Consumes the purchase with the token params.a. */
    public abstract void a(i_2 params, EmptyStub listener);

    /** Launches the purchase flow. */
    public abstract BillingResult b(Activity activity, BillingFlowParams params);

    /** Queries product details; the answer goes to listener.onProductsQueried on the main thread. */
    public abstract void c(QueryProductDetailsParams params, BillingListener listener);
}
