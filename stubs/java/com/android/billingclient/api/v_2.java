// Stand-in for Play Billing's owned-purchases query: answers the stand-in store's owned list
// (BillingClientImpl.owned) to the listener on the main thread.
package com.android.billingclient.api;

import com.dorvania.client.BillingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class v_2 implements Callable<Object> {
    private final BillingClientImpl client;
    private final BillingListener listener;

    public v_2(BillingClientImpl client, BillingListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Object call() {
        List<Purchase> purchases = new ArrayList<>(BillingClientImpl.owned);
        this.client.k().post(() -> this.listener.onPurchasesUpdated(new h_2(0, ""), purchases));
        return null;
    }
}
