// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// never handed out, as every load succeeds.
package com.google.android.gms.ads;

public class LoadAdError {
}
