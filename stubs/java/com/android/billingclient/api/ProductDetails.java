// Stand-in for Play Billing's ProductDetails, read from its JSON: the product id (c), the JSON
// (b) and the one-time offer (a()).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    public final JSONObject b;
    public final String c;
    private final OneTimeOffer offer;

    public ProductDetails(String json) throws JSONException {
        this.b = new JSONObject(json);
        this.c = this.b.optString("productId");
        JSONObject offer = this.b.optJSONObject("oneTimePurchaseOfferDetails");
        this.offer = offer == null ? null : new OneTimeOffer(offer.optString("formattedPrice"), offer.optString("offerToken"));
    }

    public OneTimeOffer a() {
        return this.offer;
    }

    /** A one-time offer: the formatted price (a) and the offer token (b). */
    public static final class OneTimeOffer {
        public final String a;
        public final String b;

        public OneTimeOffer(String price, String offerToken) {
            this.a = price;
            this.b = offerToken;
        }
    }
}
