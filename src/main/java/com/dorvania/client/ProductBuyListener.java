/*
 * Starts a purchase for one fixed catalog entry: the index given at construction selects the id
 * from RanBilling.PRODUCT_IDS, whichever dialog button was clicked.
 */
package com.dorvania.client;

import android.content.DialogInterface;

public final class ProductBuyListener implements DialogInterface.OnClickListener {
    public final RanBilling billing;
    public final int productIndex;

    public ProductBuyListener(RanBilling billing, int productIndex) { this.billing = billing; this.productIndex = productIndex; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        String id = RanBilling.PRODUCT_IDS[productIndex];
        billing.buy(id);
    }
}
