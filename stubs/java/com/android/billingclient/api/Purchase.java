// Stand-in for Play Billing's Purchase, read from its JSON (orderId, productId or productIds,
// purchaseToken, purchaseState): c is the JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public final JSONObject c;

    public Purchase(String json) throws JSONException {
        this.c = new JSONObject(json);
    }

    /** The order id, or null. */
    public String a() {
        String orderId = this.c.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    /** The product ids. */
    public List<String> b() {
        List<String> ids = new ArrayList<>();
        JSONArray array = this.c.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
        } else if (this.c.has("productId")) {
            ids.add(this.c.optString("productId"));
        }
        return ids;
    }

    /** The purchase token. */
    public String c() {
        return this.c.optString("purchaseToken");
    }
}
