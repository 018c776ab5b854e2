// Stand-in for Play Billing's BillingFlowParams.
package com.android.billingclient.api;

import app.support.EmptyStub;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    public boolean a;
    /** Obfuscated account id. */
    public String b;
    public EmptyStub c;
    /** The products to buy (e_2). */
    public List d;
    public ArrayList e;
}
