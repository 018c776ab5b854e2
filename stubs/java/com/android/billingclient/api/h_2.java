// Stand-in for Play Billing's internal BillingResult subtype, the kind the client reports.
package com.android.billingclient.api;

public final class h_2 extends BillingResult {
    public h_2(int responseCode, String debugMessage) {
        super(responseCode, debugMessage);
    }
}
