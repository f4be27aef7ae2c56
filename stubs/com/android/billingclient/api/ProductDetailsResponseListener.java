// Stand-in for the billing library (com.android.billingclient:billing), which is not served here:
// receives the products that the store lists.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
