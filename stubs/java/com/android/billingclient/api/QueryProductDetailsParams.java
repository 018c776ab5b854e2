// Stand-in for Play Billing's QueryProductDetailsParams: the products to query (n_2).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    public List a;
}
