// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// an interstitial's request carries nothing.
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {

    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
