/*
 * Robolectric tests for the ad, analytics and attribution wrappers, run against the real activity.
 * The Natives shadows record each call into the native game, tagged with the thread it ran on.
 * Each test resets that record, sets a consent state that allows ads, builds the activity and
 * drains the main looper so posted work runs before the checks. Assertions read the static state
 * of the wrappers and of the SDK classes as they stand here: load counters, loaded, paused and
 * destroyed flags, and logged events.
 */
package com.selmevex.ads;

import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selmevex.Natives;
import com.selmevex.OSFunction.OSFunction;
import com.selmevex.happysandwichcafe.R;
import com.selmevex.happysandwichcafe.happysandwichcafe;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.FullScreenCallback;
import app.ads.UnityShowListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class, Natives.Video.class,
        Natives.RewardIt.class, Natives.Unity.class})
public class AdsTest {

    // Suffix on every recorded call made on the main thread. Expected entries are the call text
    // followed by this.
    private static final String MAIN = "@SDK 35 Main Thread";

    private happysandwichcafe game;

    @Before
    public void setUp() {
        // Starts each test from Natives' reset state, so recorded calls and consent flags from
        // earlier tests don't leak in.
        Natives.reset();
    }

    /** Starts the game on a device whose consent allows ads. */
    private void start() {
        // Consent is not required, no form is available, no privacy options are required and the
        // service is reachable, so start-up starts the SDKs without pausing the game.
        ConsentInformation.setDeviceState(RuntimeEnvironment.getApplication(),
                ConsentInformation.ConsentStatus.NOT_REQUIRED, false, false, true);
        game = Robolectric.buildActivity(happysandwichcafe.class).setup().get();
        // Start-up posts work to the main looper, so it is drained before any wrapper state is
        // read.
        idle();
    }

    private void idle() {
        shadowOf(game.getMainLooper()).idle();
    }

    @Test
    public void bannerIsAttachedLoadedShownHiddenAndLivesWithTheActivity() {
        start();
        AdView banner = AdMobBanner.adView;

        assertSame(game.getFrameLayout(), banner.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        // The banner is raised by the pixel width scaled from 320 to 10, truncated. For example,
        // 1080 px gives 1080 / 320 * 10 = 33.75, so 33 px above the navigation bar.
        int raise = (int) (OSFunction.getPixelScreenSize().x / 320.0 * 10.0);
        assertEquals(OSFunction.getNavigationBarPixelHeight() + raise, params.bottomMargin);
        assertEquals(game.getString(R.string.admob_banner_id_1), banner.getAdUnitId());
        assertTrue(banner.loaded);
        int[] size = AdMobBanner.getAdMobBannerSizeJNI();
        // The size reported to native code uses the screen size from getScreenSize for its width,
        // not the pixel size, and the AdView's own height.
        assertEquals(Arrays.asList(OSFunction.getScreenSize().x, banner.getAdSize().getHeight()), Arrays.asList(size[0], size[1]));

        AdMobBanner.hideAdMobBanner();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        AdMobBanner.showAdMobBanner();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        AdMobBanner.pause();
        assertTrue(banner.paused);
        AdMobBanner.resume();
        assertFalse(banner.paused);
        // destroy also clears the instance, so Initialize afterwards must build a new AdView and
        // not reuse the destroyed one.
        AdMobBanner.destroy();
        assertTrue(banner.destroyed);
        assertNull(AdMobBanner.instance);
        AdMobBanner.Initialize(game);
        assertNotSame(banner, AdMobBanner.adView);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aWideScreenTakesTheSecondBannerUnitWithoutTheRaise() {
        start();

        assertEquals(game.getString(R.string.admob_banner_id_2), AdMobBanner.adView.getAdUnitId());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) AdMobBanner.adView.getLayoutParams();
        assertEquals(OSFunction.getNavigationBarPixelHeight(), params.bottomMargin);
    }

    @Test
    public void rewardedVideoShowsRewardsClosesAndLoadsAgain() {
        start();
        assertTrue(AdMobRewardVideo.isReady());
        assertEquals(game.getString(R.string.admob_reward_video_id), AdMobRewardVideo.rewardedAd.getAdUnitId());

        AdMobRewardVideo.show();
        idle();

        // The show, the reward and the close reach native code on the main thread in this order.
        // The load count of 2 is the start-up load plus the reload after the close.
        assertEquals(Arrays.asList("onAdmobVideoShow()" + MAIN, "onAdmobVideoCompleted(true)" + MAIN,
                "onAdmobVideoClosed()" + MAIN), Natives.calls);
        assertEquals(2, RewardedAd.loads);
        assertTrue(AdMobRewardVideo.isReady());
    }

    @Test
    public void rewardedInterstitialShowsRewardsClosesAndLoadsAgain() {
        start();
        assertTrue(AdMobRewardInterstitial.isReady());
        assertEquals(game.getString(R.string.admob_reward_interstitial_id),
                AdMobRewardInterstitial.rewardedInterstitialAd.getAdUnitId());

        AdMobRewardInterstitial.show();
        idle();

        assertEquals(Arrays.asList("onAdmobRewardItShow()" + MAIN, "onAdmobRewardItClosed(true)" + MAIN), Natives.calls);
        assertEquals(2, RewardedInterstitialAd.loads);
        assertTrue(AdMobRewardInterstitial.isReady());
    }

    @Test
    public void aDismissalWithoutARewardReportsNoReward() {
        start();
        AdMobRewardVideo.rewardGranted = false;
        AdMobRewardInterstitial.rewardGranted = false;

        // Judging by the recorded order, argument 1 reports for the rewarded video and 0 for the
        // rewarded interstitial. With rewardGranted cleared, each reports false.
        new FullScreenCallback(1).onAdDismissedFullScreenContent();
        new FullScreenCallback(0).onAdDismissedFullScreenContent();

        assertEquals(Arrays.asList("onAdmobVideoCompleted(false)" + MAIN, "onAdmobVideoClosed()" + MAIN,
                "onAdmobRewardItClosed(false)" + MAIN), Natives.calls);
    }

    @Test
    public void unityAdsLoadsShowsAndTellsTheGameOnTheGlThread() {
        start();
        assertEquals(game.getString(2131820808), UnityAds.gameId);
        assertTrue(UnityAdsWrapper.isReady());

        UnityAdsWrapper.show();
        idle();

        // Unity results are delivered on the GL thread, not on the main thread as the AdMob ones
        // are.
        assertTrue(Natives.heardOnGLThread("onUnityVideoCompleted(true)"));
        assertEquals(2, UnityAds.loads);
        assertTrue(UnityAdsWrapper.isReady());

        // A skipped show reports false.
        new UnityShowListener().onUnityAdsShowComplete("rewardedVideo", UnityAds.UnityAdsShowCompletionState.SKIPPED);
        assertTrue(Natives.heardOnGLThread("onUnityVideoCompleted(false)"));
    }

    // Renders each event as its name followed by key=value pairs, sorted by key so the Bundle's
    // order doesn't matter. Values are read with getString, so a non-string value appears as null.
    private static List<String> logged(FirebaseAnalytics analytics) {
        List<String> events = new ArrayList<>();
        for (Pair<String, Bundle> event : analytics.events) {
            List<String> keys = new ArrayList<>(event.second.keySet());
            keys.sort(null);
            StringBuilder text = new StringBuilder(event.first);
            for (String key : keys) {
                text.append(' ').append(key).append('=').append(event.second.getString(key));
            }
            events.add(text.toString());
        }
        return events;
    }

    @Test
    public void analyticsLogsEventsScreensAndPropertiesWhileCollectionIsOn() {
        // Logging before start-up neither throws nor initializes analytics, and the event does not
        // appear among those checked later.
        FirebaseAnalyticsWrapper.logEvent("early", "k", "v");
        assertFalse(FirebaseAnalyticsWrapper.isInitialized());
        // This native answer turns analytics collection on.
        Natives.consentDevelop = true;
        start();
        FirebaseAnalytics analytics = FirebaseAnalyticsWrapper.analytics;

        FirebaseAnalyticsWrapper.logEvent("one", "a", "1");
        FirebaseAnalyticsWrapper.logEvent("two", "a", "1", "b", "2");
        FirebaseAnalyticsWrapper.logEvent("three", "a", "1", "b", "2", "c", "3");
        FirebaseAnalyticsWrapper.setScreenName("menu");
        // The screen_view is checked only after this drain, so setScreenName's work must run on
        // the main looper before it is logged.
        idle();
        FirebaseAnalyticsWrapper.setUserProperty("level", "7");

        assertEquals(Arrays.asList("one a=1", "two a=1 b=2", "three a=1 b=2 c=3", "screen_view screen_name=menu"),
                logged(analytics));
        assertEquals("7", analytics.userProperties.get("level"));

        FirebaseAnalyticsWrapper.enabled(false);
        FirebaseAnalyticsWrapper.logEvent("off", "a", "1");
        FirebaseAnalyticsWrapper.setDebugMode();
        FirebaseAnalyticsWrapper.enabled(true);
        FirebaseAnalyticsWrapper.logEvent("debug", "a", "1");
        // The count stays at the four events logged earlier, so neither the event logged while
        // collection was off nor the one after setDebugMode and re-enabling reaches analytics.
        assertEquals(4, analytics.events.size());
    }

    @Test
    public void tenjinOptsInConnectsAndSendsEvents() {
        // Sent before start-up and never recorded: the call list below starts with optIn.
        TenjinWrapper.sendEventValueForKey(1, "early");
        // A true measurement answer makes the SDK opt in. ConsentTest shows optOut when it is
        // false.
        Natives.consentMeasure = true;
        start();

        TenjinWrapper.sendEventValueForKey(5, "level");

        assertEquals(game.getString(R.string.tenjin), TenjinWrapper.sdk.apiKey);
        assertEquals(Arrays.asList("optIn", "connect", "level=5"), TenjinWrapper.sdk.calls);
    }
}
