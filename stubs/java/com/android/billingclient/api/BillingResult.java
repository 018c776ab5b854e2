// Stand-in for Play Billing's BillingResult: the response code (a; 0 = OK) and debug message (c).
package com.android.billingclient.api;

public class BillingResult {
    public final int a;
    public final String c;

    public BillingResult(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.c = debugMessage;
    }
}
