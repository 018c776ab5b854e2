// Stand-in for Play Billing's shared results: i is the disconnected-service result
// (-1 = SERVICE_DISCONNECTED).
package com.android.billingclient.api;

public final class D_2 {
    public static final h_2 i = new h_2(-1, "Service connection is disconnected.");
}
