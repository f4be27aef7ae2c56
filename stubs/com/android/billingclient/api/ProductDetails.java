// Stand-in for the billing library (com.android.billingclient:billing), which is not served here:
// a product that the store lists.
package com.android.billingclient.api;

public class ProductDetails {

    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
