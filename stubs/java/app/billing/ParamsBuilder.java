// Stand-in for Play Billing's ProductDetailsParams builder: the product and its offer token.
package app.billing;

import com.android.billingclient.api.ProductDetails;

public final class ParamsBuilder {
    public ProductDetails productDetails;
    public String offerToken;

    public ParamsBuilder(int kind, boolean flag) {
    }
}
