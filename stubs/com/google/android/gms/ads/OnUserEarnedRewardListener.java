// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// told when the viewer has earned a rewarded ad's reward.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
