// Stand-in for Play Billing's product / consume params builder: a is the product id or the
// purchase token.
package com.android.billingclient.api;

public final class i_2 {
    public String a;
}
