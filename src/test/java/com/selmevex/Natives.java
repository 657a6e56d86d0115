/*
 * Lets the game code run under Robolectric without its native side. A test lists these shadows in
 * its @Config, and their methods then log to calls or return the consent flags. Tests call reset
 * before building the activity and read calls afterwards, using heardOnGLThread for anything
 * posted to the GL thread.
 */
package com.selmevex;

import com.selmevex.ads.AdManager;
import com.selmevex.ads.AdMobBanner;
import com.selmevex.ads.AdMobRewardInterstitial;
import com.selmevex.ads.AdMobRewardVideo;
import com.selmevex.ads.FirebaseAnalyticsWrapper;
import com.selmevex.ads.TenjinWrapper;
import com.selmevex.ads.UMPConsentManager;
import com.selmevex.ads.UnityAdsWrapper;
import com.selmevex.happysandwichcafe.happysandwichcafe;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shadows for the game's native methods: each call is logged as "name(args)@thread", and the
 * consent answers are the test's own. reset() clears the program's static state between tests.
 */
public final class Natives {

    /**
     * Synchronized because calls are logged from the GL thread as well as the test thread; each
     * entry ends with the name of the thread that logged it.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * All false after reset, so every consent check answers no until a test sets one.
     */
    public static boolean consentAppLovin, consentUnity, consentDevelop, consentMeasure;

    /** Runs what is posted to the engine's GL thread, then tells whether the game heard the call there. */
    public static boolean heardOnGLThread(String call) {
        // Runs the tasks waiting on the GL handler's looper first, so that a call posted there has
        // been made before the list is checked; only a call logged from a thread named GLThread
        // matches.
        shadowOf(Cocos2dxActivity.getGLHandler().getLooper()).idle();
        return calls.contains(call + "@GLThread");
    }

    static void log(String call) {
        calls.add(call + "@" + Thread.currentThread().getName());
    }

    public static void reset() {
        calls.clear();
        consentAppLovin = consentUnity = consentDevelop = consentMeasure = false;
        // Static fields outlive a test, so each is cleared here; otherwise a later test would find
        // the activity, ads and SDK objects of an earlier one.
        happysandwichcafe.instance = null;
        AdManager.activity = null;
        // Set back so that the next test sees the SDK as not yet initialized.
        AdManager.sdkInitialized.set(false);
        UMPConsentManager.instance = null;
        AdMobBanner.instance = null;
        AdMobBanner.adView = null;
        AdMobBanner.activity = null;
        AdMobRewardVideo.instance = null;
        AdMobRewardVideo.rewardedAd = null;
        AdMobRewardVideo.activity = null;
        AdMobRewardInterstitial.instance = null;
        AdMobRewardInterstitial.rewardedInterstitialAd = null;
        AdMobRewardInterstitial.activity = null;
        UnityAdsWrapper.ready = false;
        UnityAdsWrapper.loading = false;
        FirebaseAnalyticsWrapper.analytics = null;
        FirebaseAnalyticsWrapper.debugMode = false;
        FirebaseAnalyticsWrapper.activity = null;
        TenjinWrapper.sdk = null;
        // From here down, ids and counters on the library classes are zeroed, so each test counts
        // only its own calls.
        com.google.android.gms.auth.api.signin.GoogleSignIn.signedInAccountId = null;
        com.google.android.gms.ads.MobileAds.initializeCalls = 0;
        com.google.android.ump.ConsentForm.shown = 0;
        com.google.android.gms.ads.rewarded.RewardedAd.loads = 0;
        com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd.loads = 0;
        com.unity3d.ads.UnityAds.loads = 0;
    }

    /**
     * Replaces the activity's static game callbacks with logging; extending ShadowActivity keeps
     * the usual activity shadow behavior that shadowOf(game) relies on.
     */
    @Implements(happysandwichcafe.class)
    public static class Game extends org.robolectric.shadows.ShadowActivity {
        @Implementation
        protected static void onCloseBrowser(boolean scene) {
            log("onCloseBrowser(" + scene + ")");
        }

        @Implementation
        protected static void onPosted(boolean scene) {
            log("onPosted(" + scene + ")");
        }
    }

    /**
     * Consent answers come from the static flags, not from any stored consent state.
     */
    @Implements(AdManager.class)
    public static class Ads {
        @Implementation
        protected static boolean isConsentedAppLovin() {
            return consentAppLovin;
        }

        @Implementation
        protected static boolean isConsentedUnityAds() {
            return consentUnity;
        }

        @Implementation
        protected static boolean isConsentedDevelopAndImproveProducts() {
            return consentDevelop;
        }

        @Implementation
        protected static boolean isConsentedMeasureAdPerformance() {
            return consentMeasure;
        }
    }

    /**
     * pauseGame and resumeGame are only logged, so a test can see whether they were called and on
     * which thread.
     */
    @Implements(UMPConsentManager.class)
    public static class Consent {
        @Implementation
        protected static void pauseGame() {
            log("pauseGame()");
        }

        @Implementation
        protected static void resumeGame() {
            log("resumeGame()");
        }
    }

    /**
     * Logs each video callback with its argument, for example "onAdmobVideoCompleted(true)"
     * followed by @ and the thread name.
     */
    @Implements(AdMobRewardVideo.class)
    public static class Video {
        @Implementation
        protected static void onAdmobVideoShow() {
            log("onAdmobVideoShow()");
        }

        @Implementation
        protected static void onAdmobVideoCompleted(boolean rewarded) {
            log("onAdmobVideoCompleted(" + rewarded + ")");
        }

        @Implementation
        protected static void onAdmobVideoClosed() {
            log("onAdmobVideoClosed()");
        }
    }

    @Implements(AdMobRewardInterstitial.class)
    public static class RewardIt {
        @Implementation
        protected static void onAdmobRewardItShow() {
            log("onAdmobRewardItShow()");
        }

        @Implementation
        protected static void onAdmobRewardItClosed(boolean rewarded) {
            log("onAdmobRewardItClosed(" + rewarded + ")");
        }
    }

    @Implements(UnityAdsWrapper.class)
    public static class Unity {
        @Implementation
        protected static void onUnityVideoCompleted(boolean completed) {
            log("onUnityVideoCompleted(" + completed + ")");
        }
    }
}
