// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// what a full-screen ad reports; methods that the app does not override do nothing.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
