/*
 * Exercises the ways the app stops showing ads: a donate purchase the store leaves unpaid, an
 * owned donate purchase, a watched rewarded ad, and a reward that lapses after thirty days. Each
 * test launches with the storage permission granted and reaches the billing screen through the
 * menu's donate item when needed. Outcomes are judged by the prefIsDonate and prefIsReward flags,
 * toast text, the banner container's child count and whether the donate item is still offered.
 * closeApp between launches lets the second start read what the first one stored.
 */
package com.solvovan.liverostos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000. The 1000L makes the product a long, so 31 × DAY
     * (2,678,400,000) does not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private View openBillingScreen(MainActivity activity) {
        choose(activity, R.id.popup_donate);
        // The billing screen is the fragment tagged billing. requireView throws if it has no view,
        // which fails the test at once.
        return activity.getSupportFragmentManager().findFragmentByTag("billing").requireView();
    }

    private static int banners(MainActivity activity) {
        // Children of the banner container; the tests read 1 as a banner shown and 0 as none.
        return ((ViewGroup) activity.findViewById(R.id.adView_container)).getChildCount();
    }

    @Test
    public void theDonateButtonStartsAPurchaseThatTheStoreLeavesUnpaid() {
        MainActivity activity = launchPermitted();
        View billing = openBillingScreen(activity);
        billing.findViewById(R.id.btn_donate).performClick();
        idle();

        assertFalse(billing.findViewById(R.id.btn_donate).isEnabled());
        // The only visible sign that the purchase listener reported a cancel is this log line.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("onPurchasesUpdated: Purchase Canceled")));
        // The default is true, so this passes only if false was actually stored, not merely left
        // unset.
        assertFalse(prefs.getBoolean("prefIsDonate", true));
        assertEquals(1, banners(activity));
    }

    @Test
    public void anOwnedPurchaseMarksTheAppDonatedSoTheNextStartHasNoAdsAndNoDonateItem() {
        // Set before launch, so the start already finds the donate purchase owned.
        BillingClient.setOwnedPurchaseForTest(MyBillingService.SKU_DONATE);
        launchPermitted();
        assertTrue(prefs.getBoolean("prefIsDonate", false));
        assertEquals("SUCCESSFULLY DONATED", ShadowToast.getTextOfLatestToast());

        // Close and start again: the second launch must take prefIsDonate into account and show
        // neither a banner nor the donate item.
        closeApp();
        MainActivity activity = launchPermitted();
        assertEquals(0, banners(activity));
        assertFalse(menuItemIds(activity).contains(R.id.popup_donate));
    }

    @Test
    public void aWatchedRewardedAdRemovesAdsAndClosesTheBillingScreen() {
        MainActivity activity = launchPermitted();
        ImageView watch = openBillingScreen(activity).findViewById(R.id.iv_view_add);
        assertTrue(watch.isEnabled());
        watch.performClick();
        idle();

        assertTrue(prefs.getBoolean("prefIsReward", false));
        // date_firstlaunch must hold the time of the reward. A one-minute tolerance covers the
        // test's own run time.
        assertEquals(System.currentTimeMillis(), prefs.getLong("date_firstlaunch", 0), 60_000);
        assertEquals(activity.getString(R.string.ads_removed), ShadowToast.getTextOfLatestToast());
        // The fragment is looked up by tag again; isAdded being false means the billing screen was
        // removed.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("billing").isAdded());
        closeApp();
        assertEquals(0, banners(launchPermitted()));
    }

    @Test
    public void aRewardHidesAdsForThirtyDaysOnly() throws Exception {
        // A reward stamped 29 days ago is still running, while the 31 days set below is past it,
        // so the pair brackets the thirty-day limit.
        prefs.edit().putBoolean("prefIsReward", true).putLong("date_firstlaunch", System.currentTimeMillis() - 29 * DAY).commit();
        MainActivity activity = launchPermitted();
        assertEquals(0, banners(activity));
        assertFalse(menuItemIds(activity).contains(R.id.popup_donate));
        choose(activity, R.id.popup_invisible);
        assertNotNull(field(activity, "adManagerInterstitialAd"));

        closeApp();
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 31 * DAY).commit();
        activity = launchPermitted();
        assertEquals(1, banners(activity));
        // The default is true, so false proves the expired reward was written back as false on
        // start.
        assertFalse(prefs.getBoolean("prefIsReward", true));
        assertTrue(menuItemIds(activity).contains(R.id.popup_donate));
    }
}
