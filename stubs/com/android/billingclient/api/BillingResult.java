// Stand-in for the billing library (com.android.billingclient:billing), which is not served here:
// the answer code of a store call.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
