// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// the reward that a watched rewarded ad hands to its listener.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
