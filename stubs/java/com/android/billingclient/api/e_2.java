// Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams: the product to buy.
package com.android.billingclient.api;

import app.billing.ParamsBuilder;

public final class e_2 {
    public final ProductDetails a;

    public e_2(ParamsBuilder builder) {
        this.a = builder.productDetails;
    }
}
