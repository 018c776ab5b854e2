// Stand-in for Play Billing's ProductDetails: the product id (c), its JSON (b) and the one-time
// offer (a()). The stand-in store has no catalogue, so it never hands one out.
package com.android.billingclient.api;

import org.json.JSONObject;

public final class ProductDetails {
    public JSONObject b;
    public String c;
    private OneTimeOffer offer;

    public OneTimeOffer a() {
        return this.offer;
    }

    /** A one-time offer: the formatted price (a) and the offer token (b). */
    public static final class OneTimeOffer {
        public String a;
        public String b;
    }
}
