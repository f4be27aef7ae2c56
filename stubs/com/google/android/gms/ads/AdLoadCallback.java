// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// the base of the load callbacks; methods that the app does not override do nothing.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
