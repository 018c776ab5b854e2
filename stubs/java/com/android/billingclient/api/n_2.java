// Stand-in for Play Billing's QueryProductDetailsParams.Product: the product id (a).
package com.android.billingclient.api;

public final class n_2 {
    public final String a;

    public n_2(i_2 builder) {
        this.a = builder.a;
    }
}
