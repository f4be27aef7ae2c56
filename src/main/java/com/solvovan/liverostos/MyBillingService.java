/*
 * Wraps Play Billing for the single in-app product `SKU_DONATE` as a process-wide singleton. The
 * constructor loads the stored donate flag and then connects. Once setup succeeds, it queries past
 * in-app purchases: each one goes to `completePurchase`, and if there are none, the flag is reset
 * and product details are fetched into `productDetails`. `makePurchase` depends on those details,
 * and results from the purchase flow return through `purchasesUpdatedListener` to
 * `completePurchase`. `destroy` closes the connection and clears the singleton.
 */
package com.solvovan.liverostos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

public class MyBillingService {

    private static final String TAG = "ContentValues";
    static final String SKU_DONATE = "donate.live.rostos";
    private BillingClient mBillingClient;
    /**
     * Mirrors the "prefIsDonate" preference; it is loaded in the constructor and written back by
     * `saveBuyInfo`.
     */
    private boolean mIsDonate = false;
    private final Activity activity;
    /**
     * Set only by `queryProduct`, which runs only when no past purchases were found.
     */
    private ProductDetails productDetails;

    private static MyBillingService instance = null;
    public static MyBillingService getInstance(Activity activity) {
        // Only the first caller's activity is kept; the activities passed in later calls are
        // ignored.
        if (instance == null) {
            instance = new MyBillingService(activity);
        }
        return instance;
    }

    private MyBillingService(Activity activity) {
        this.activity = activity;
        getBuyInfo();
        startConnection();
    }

    private void startConnection() {

        // Results of `launchBillingFlow` arrive at the listener set here.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

       mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

               if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){

                   Log.i(TAG, "OnBillingSetupFinish connected");

                   if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                         mBillingClient.queryPurchasesAsync(
                                 QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                 (billingResult1, list) -> {
                                     // `completePurchase` counts only the `PURCHASED` state, so a
                                     // pending purchase leaves the flag as loaded and skips the
                                     // product query.
                                     if (!list.isEmpty()) {
                                         for (Purchase purchase : list) {
                                             completePurchase(purchase);
                                         }
                                     } else {
                                         // No purchases on record means a stored true is
                                         // overwritten with false.
                                         mIsDonate = false;
                                         saveBuyInfo();
                                         queryProduct();

                                     }
                                 }
                         );
                   }

               }else{
                   Log.i(TAG, "OnBillingSetupFinish failed");
               }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "OnBillingSetupFinish connection lost");

            }

            });


    }

    private void queryProduct() {

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList( ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(SKU_DONATE)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // Only one product is requested, so the first entry is the one needed.
                    if(!productDetailsList.isEmpty()){
                        productDetails = productDetailsList.get(0);
                    }else{
                        Log.i(TAG, "onProductDetailsResponse: No products");
                    }
                }
        );


    }

    public void makePurchase(){

        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The outcome comes back asynchronously in `purchasesUpdatedListener`, not from this call.
        mBillingClient.launchBillingFlow(activity, billingFlowParams);

    }

    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

        // Requires both an OK code and a non-null list before any purchase is processed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (Purchase purchase : purchases) {
                completePurchase(purchase);
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "onPurchasesUpdated: Purchase Canceled");

        } else {
            // Handle any other error codes.
            Log.i(TAG, "onPurchasesUpdated: Error");

        }
    };

    private void completePurchase(Purchase item) {

        // Purchases in any state other than `PURCHASED` change nothing.
        if(item.getPurchaseState()== Purchase.PurchaseState.PURCHASED){
            mIsDonate = true;
            saveBuyInfo();
            // `runOnUiThread` makes the toast show on the main thread whichever thread delivered
            // the callback.
            activity.runOnUiThread(()-> Toast.makeText(activity, "SUCCESSFULLY DONATED", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Acts only if a client was built; clearing `instance` makes the next `getInstance` call build
     * a new service.
     */
    void destroy() {

        if (mBillingClient != null){
            mBillingClient.endConnection();
            instance = null;
        }

    }

    private void saveBuyInfo(){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("prefIsDonate", mIsDonate);
        editor.apply();
    }

    private void getBuyInfo(){

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to false when the key has never been written.
        mIsDonate = sharedPrefs.getBoolean("prefIsDonate", false);

    }


}
