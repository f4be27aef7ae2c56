// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// answers a rewarded ad's load.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
