// Stand-in for Play Billing's broadcast receiver wrapper, kept by app.billing.SignInHelper.
package com.android.billingclient.api;

import app.billing.SignInHelper;

public final class p_2 {
    public p_2(SignInHelper owner, boolean flag) {
    }
}
