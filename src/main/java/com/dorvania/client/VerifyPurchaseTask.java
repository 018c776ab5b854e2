/*
 * Sends one purchase to the server for verification and always posts exactly one result task to
 * billing.ui, whether or not the request succeeded. The JSON body carries the credentials, product
 * id and token, purchase.a() under order_id when not null, and the device id when it can be
 * derived.
 */
package com.dorvania.client;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Verifies a purchase token with the server on a background thread and posts the outcome to the UI thread.
 */
public final class VerifyPurchaseTask implements Runnable {
    public final RanBilling billing;
    public final String username, password, productId, purchaseToken;
    public final Purchase purchase;

    public VerifyPurchaseTask(RanBilling billing, String username, String password, String productId, String purchaseToken, Purchase purchase) {
        this.billing = billing;
        this.username = username;
        this.password = password;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchase = purchase;
    }

    @Override public final void run() {
        // These stay 0 and null if the request fails before a response, and the posted result
        // receives them as they are.
        int code = 0; String resp = null;
        try {
            JSONObject body = new JSONObject();
            body.put("username", username); body.put("password", password);
            body.put("product_id", productId); body.put("purchase_token", purchaseToken);
            if (purchase.a() != null) body.put("order_id", purchase.a());
            // Include the device id when it can be derived.
            try { body.put("device_id", DeviceIdUtil.getDeviceId(billing.activity)); } catch (Throwable ignored) {}
            HttpURLConnection c = (HttpURLConnection) new URL(billing.verifyUrl()).openConnection();
            // Connect may take up to 15 s and the read up to 30 s before the request throws.
            c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("Accept", "application/json");
            c.setDoOutput(true);
            OutputStream o = c.getOutputStream(); o.write(body.toString().getBytes(StandardCharsets.UTF_8)); o.close();
            code = c.getResponseCode();
            // A status of 400 or above reads the error stream, which can be null; that case yields
            // an empty string rather than null.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            resp = is != null ? new String(RanBilling.readAll(is), StandardCharsets.UTF_8) : "";
            c.disconnect();
        } catch (Throwable t) { Log.w("dorvania", "[iap] verify network error", t); }
        // Posted after the try, so a network error still reaches the UI thread with code 0.
        billing.ui.post(new androidx.activity.ResultTask(this, code, resp, 2));
    }
}
