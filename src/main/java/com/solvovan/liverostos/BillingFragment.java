/*
 * Runs a support screen with a donate button and an image that shows a rewarded ad. A donate tap
 * disables the button and starts the purchase flow of the `MyBillingService` singleton. The image
 * stays disabled until an ad loads; it then pulses and, when tapped, shows the ad once. Earning
 * the reward writes a flag and the current time to default shared preferences, and dismissing the
 * ad removes this fragment. `mRewardedAd` links the load callback, the click handler and the
 * dismissal callback.
 */
package com.solvovan.liverostos;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class BillingFragment extends Fragment {

    /**
     * Non-null only between `onAdLoaded` and the ad's dismissal, so the click handler shows an ad
     * only while one is ready.
     */
    private RewardedAd mRewardedAd;
    /**
     * Stays false until the reward callback sets it, and is stored under "prefIsReward".
     */
    private boolean mIsReward = false;
    /**
     * Kept so that `onDestroyView` can stop the animation that `animButton` starts.
     */
    private ObjectAnimator mButtonAnimator;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_billing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnDonate = view.findViewById(R.id.btn_donate);
        ImageView iv_view_add = view.findViewById(R.id.iv_view_add);
        // Taps do nothing until `onAdLoaded` enables the image again.
        iv_view_add.setEnabled(false);
        // Both views share this one listener, which tells them apart by view id.
        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int item_id = v.getId();

                if (item_id == R.id.btn_donate) {
                    btnDonate.setEnabled(false);
                    // The first `getInstance` call builds the service with this activity, and the
                    // purchase uses the product details that its query stored.
                    MyBillingService.getInstance(requireActivity()).makePurchase();
                }

                if (item_id == R.id.iv_view_add) {
                    // Disabling the image stops repeated taps from showing the same ad twice.
                    iv_view_add.setEnabled(false);
                    if (mRewardedAd!= null) {
                        showReward();
                    }
                }

            }
        };

        iv_view_add.setOnClickListener(btnClick);
        btnDonate.setOnClickListener(btnClick);

        // Attached to each ad in `onAdLoaded`, so it covers every ad that is shown.
        final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdShowedFullScreenContent() {}

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the ad makes the null check in the click handler block any further
                // show; the fragment is then removed.
                mRewardedAd = null;
                requireActivity().getSupportFragmentManager().beginTransaction().remove(BillingFragment.this).commit();
            }
        };

        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous, and only success is handled, so if loading fails the image
        // stays disabled and still.
        RewardedAd.load(requireActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                iv_view_add.setEnabled(true);
                animButton(iv_view_add);
                mRewardedAd = rewardedAd;
                mRewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
            }
        });

    }

    private void showReward() {
        // The lambda runs when the user earns the reward, not when the ad appears; closing the ad
        // is handled by the full-screen callback.
        mRewardedAd.show(requireActivity(), rewardItem -> {
            mIsReward = true;
            saveBuyInfo();
            Toast.makeText(requireActivity(), getString(R.string.ads_removed), Toast.LENGTH_SHORT).show();
        });
    }

    private void animButton(View view) {
        // With `REVERSE` and `INFINITE` the view grows to 1.2 times its size in 300 ms and shrinks
        // back, so one pulse takes 600 ms.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        PropertyValuesHolder scaleY =  PropertyValuesHolder.ofFloat("scaleY", 1.2f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        objectAnimator.setDuration(300);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.start();
        mButtonAnimator = objectAnimator;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The button's animation repeats forever, so it ends with the view it animates.
        if (mButtonAnimator != null) mButtonAnimator.cancel();
    }

    private void saveBuyInfo(){
        // These are the default shared preferences that `MyBillingService` and `ImageAdapter` also
        // read. "date_firstlaunch" is overwritten with the current epoch milliseconds, and `apply`
        // writes in the background.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();
        editor.putBoolean("prefIsReward", mIsReward);
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.apply();
    }

}
