// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// an interstitial that loads at once and is shown and dismissed in one go.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenAd;

public class AdManagerInterstitialAd extends FullScreenAd {

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        deliver(callback, new AdManagerInterstitialAd());
    }

    public void show(Activity activity) {
        present(() -> { });
    }
}
