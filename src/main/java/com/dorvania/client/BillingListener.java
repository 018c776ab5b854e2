/*
 * Routes billing-client and app-update callbacks back to one owner object, casting it to
 * RanBilling for billing events and to LoginActivity for the update result, so each instance must
 * be built with the owner type its callbacks expect. Setup completion records readiness, then
 * queries products and reconciles; disconnection clears readiness. Product results fill the
 * owner's details map and re-render the sheet only when new entries appear, and purchase updates
 * are handed one by one to handle.
 */
package com.dorvania.client;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import app.billing.ProductQueryResult;
import tasks.SuccessListener;

import java.util.AbstractCollection;
import java.util.List;

/**
 * Billing and app-update callbacks; the owner is a RanBilling, or a LoginActivity for the app-update info.
 */
public final class BillingListener implements BillingClientStateListener, SuccessListener {
    /**
     * Cast anew in each callback; an owner of the wrong type throws ClassCastException at the
     * first cast.
     */
    public final Object owner;

    public BillingListener(Object owner) {
        this.owner = owner;
    }

    public void onProductsQueried(BillingResult billingResult, ProductQueryResult productDetailsResult) {
        RanBilling billing = (RanBilling) owner;
        // Cleared before the response check, so a failed query still leaves querying false for a
        // later retry.
        billing.querying = false;
        if (billingResult.a != 0) {
            Log.w("dorvania", "[iap] product query: " + billingResult.a + " " + billingResult.c);
            return;
        }
        // put replaces entries with the same key, so only new ids grow the map: 3 known plus 5
        // returned with 3 overlapping gives size 5, which is above 3 and triggers one refresh.
        int before = billing.details.size();
        for (Object item : (List<?>) (AbstractCollection<?>) productDetailsResult.c) {
            ProductDetails product = (ProductDetails) item;
            billing.details.put(product.c, product);
        }
        Log.i("dorvania", "[iap] products loaded: " + billing.details.size() + "/" + RanBilling.PRODUCT_IDS.length + " unfetched="
                + ((List<?>) (AbstractCollection<?>) productDetailsResult.d).size());
        if (billing.details.size() > before) {
            billing.refreshSheet();
        }
    }

    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A nonzero billingResult.a or a null list drops the whole update without handling any
        // purchase.
        if (billingResult.a != 0 || list == null) return;
        RanBilling billing = (RanBilling) owner;
        for (Purchase purchase : list) {
            billing.handle(purchase);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        AppUpdateInfo appUpdateInfo = (AppUpdateInfo) obj;
        LoginActivity loginActivity = (LoginActivity) owner;
        // A finishing activity is left untouched, so no update state is written to it.
        if (loginActivity.isFinishing()) return;
        loginActivity.appUpdateInfo = appUpdateInfo;
        // 11: the update has been downloaded.
        if (appUpdateInfo.installStatus() == 11) {
            loginActivity.setUpdateState(2);
            return;
        }
        // 3: a developer-triggered update is already in progress.
        if (loginActivity.immediateUpdate && appUpdateInfo.updateAvailability() == 3) {
            LoginActivity.resumeUpdate(loginActivity);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        RanBilling billing = (RanBilling) owner;
        billing.ready = false;
        Log.w("dorvania", "[iap] billing service disconnected");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        RanBilling billing = (RanBilling) owner;
        int responseCode = billingResult.a;
        // Readiness is true only for a zero response; any other value returns before the product
        // query.
        billing.ready = responseCode == 0;
        Log.i("dorvania", "[iap] billing setup: " + responseCode + " " + billingResult.c);
        if (!billing.ready) return;
        // Products are queried before reconcile runs, both only after a successful setup.
        billing.queryProducts();
        billing.reconcile();
    }
}
