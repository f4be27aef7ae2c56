// Stand-in for the billing library (com.android.billingclient:billing), which is not served here:
// receives the purchases that the buyer owns.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
