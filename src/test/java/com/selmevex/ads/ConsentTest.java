/*
 * Robolectric tests of the consent flow that the activity runs at start. It asks the UMP double
 * for consent info, pauses the native game while a form is shown, and starts the ad SDKs once
 * consent allows. When the consent service can't be reached it retries through network monitoring,
 * and it pushes each native privacy answer to its SDK. Device state is set before the activity is
 * built, because start-up asks for consent only once. Counters such as updateRequests,
 * ConsentForm.shown and MobileAds.initializeCalls show how many times each step ran.
 */
package com.selmevex.ads;

import android.content.Context;
import android.net.ConnectivityManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.selmevex.Natives;
import com.selmevex.OSFunction.Reachability;
import com.selmevex.happysandwichcafe.happysandwichcafe;

import org.cocos2dx.lib.Cocos2dxCrashlytics;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import v4.GameConsentCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class})
public class ConsentTest {

    private happysandwichcafe game;

    @Before
    public void setUp() {
        Natives.reset();
    }

    // Arguments, as the tests use them: the consent status, whether a form is available, whether
    // privacy options are required, and whether the consent service is reachable.
    private void deviceState(int status, boolean form, boolean options, boolean reachable) {
        ConsentInformation.setDeviceState(RuntimeEnvironment.getApplication(), status, form, options, reachable);
    }

    private void start() {
        game = Robolectric.buildActivity(happysandwichcafe.class).setup().get();
        shadowOf(game.getMainLooper()).idle();
    }

    @Test
    public void aRequiredFormPausesTheGameAndItsDismissalResumesItAndStartsTheSdksOnce() {
        // With no device state set, start-up shows a form. The game is paused around it and
        // resumed on dismissal, and the SDKs then start.
        start();

        ConsentInformation info = UMPConsentManager.instance.consentInformation;
        assertEquals(1, info.updateRequests);
        assertFalse(info.lastParameters.isTagForUnderAgeOfConsent());
        assertEquals(Arrays.asList("pauseGame()@SDK 35 Main Thread", "resumeGame()@SDK 35 Main Thread"), Natives.calls);
        assertEquals(1, ConsentForm.shown);
        assertTrue(AdManager.isInitializedAds());
        assertEquals(1, MobileAds.initializeCalls);

        // A later request after consent was already asked doesn't ask for info again or start
        // MobileAds twice. It only swaps in the new callback.
        GameConsentCallback later = new GameConsentCallback(game, 21);
        AdManager.InitializeAdsWithConsent(game, later);
        shadowOf(game.getMainLooper()).idle();
        assertEquals(1, info.updateRequests);
        assertSame(later, UMPConsentManager.instance.consentGatheredListener.callback);
        assertEquals(1, MobileAds.initializeCalls);
    }

    @Test
    public void consentNotRequiredStartsTheSdksOnceWithoutAForm() {
        deviceState(ConsentInformation.ConsentStatus.NOT_REQUIRED, true, false, true);
        start();

        assertTrue(Natives.calls.isEmpty());
        assertEquals(0, ConsentForm.shown);
        assertEquals(1, MobileAds.initializeCalls);
    }

    @Test
    public void whenConsentCannotBeAskedTheNetworkRetryAsksAgainShowsTheFormAndStartsTheSdksOnce() {
        // The service is unreachable: the single update fails, nothing starts, and one network
        // callback is registered to retry.
        deviceState(ConsentInformation.ConsentStatus.UNKNOWN, true, true, false);
        start();

        ConsentInformation info = UMPConsentManager.instance.consentInformation;
        assertEquals(1, info.updateRequests);
        assertFalse(AdManager.isInitializedAds());
        assertEquals(0, ConsentForm.shown);
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        // The service is made reachable before the network callback fires, so the retry's update
        // succeeds, shows the form, starts the SDKs once and unregisters the callback.
        deviceState(ConsentInformation.ConsentStatus.REQUIRED, true, true, true);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        shadowOf(game.getMainLooper()).idle();

        assertEquals(2, info.updateRequests);
        assertEquals(1, ConsentForm.shown);
        assertEquals(Arrays.asList("pauseGame()@SDK 35 Main Thread", "resumeGame()@SDK 35 Main Thread"), Natives.calls);
        assertTrue(AdManager.isInitializedAds());
        assertEquals(1, MobileAds.initializeCalls);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void monitoringKeepsOneCallbackAndStopsItOnce() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Strict unregistration logs under this tag when an unknown callback is unregistered. The
        // empty log at the end proves the second stop didn't unregister again.
        shadowOf(connectivity).setStrictUnregistration(true);
        Reachability reachability = new Reachability(game);

        reachability.startNetworkMonitoring();
        // A second start must not register a second callback.
        reachability.startNetworkMonitoring();
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        reachability.stopNetworkMonitoring();
        reachability.stopNetworkMonitoring();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ShadowConnectivityManager").isEmpty());
    }

    @Test
    public void aRequiredStatusWithoutAFormStartsNothingAndWaitsForTheNetwork() {
        // Consent is required but no form is available: nothing starts, and a Reachability is
        // created so the network can trigger a retry.
        deviceState(ConsentInformation.ConsentStatus.REQUIRED, false, true, true);
        start();

        assertEquals(0, ConsentForm.shown);
        assertFalse(AdManager.isInitializedAds());
        assertNotNull(game.reachability);
    }

    @Test
    public void privacySettingsPassEachNativeAnswerToItsSdk() {
        deviceState(ConsentInformation.ConsentStatus.OBTAINED, false, true, true);
        // AppLovin gets the AppLovin answer, while Unity's gdpr.consent stays "false" because it
        // follows another answer. The develop answer enables Firebase and Crashlytics collection,
        // and the measurement answer, left false, makes Tenjin opt out.
        Natives.consentAppLovin = true;
        Natives.consentDevelop = true;
        start();

        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.hasUserConsent(game));
        assertEquals("false", game.getSharedPreferences("unityads_metadata", Context.MODE_PRIVATE).getString("gdpr.consent", null));
        assertTrue(FirebaseAnalyticsWrapper.analytics.collectionEnabled);
        assertTrue(Cocos2dxCrashlytics.collectionEnabled);
        assertEquals(Arrays.asList("optOut", "connect"), TenjinWrapper.sdk.calls);
    }

    @Test
    public void privacyOptionsFormReappliesTheSettingsOrShowsItsError() {
        // Before start-up nothing has reported required privacy options, so this is false.
        assertFalse(UMPConsentManager.isPrivacyOptionsRequired());
        deviceState(ConsentInformation.ConsentStatus.OBTAINED, false, true, true);
        start();
        assertTrue(UMPConsentManager.isPrivacyOptionsRequired());

        Natives.consentAppLovin = true;
        // A successful options form reapplies the settings, so the AppLovin answer set just before
        // reaches the SDK.
        UMPConsentManager.showPrivacyOptionsForm();
        shadowOf(game.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.hasUserConsent(game));

        // Unreachable with no options required: the form fails with a toast, the settings aren't
        // reapplied, so AppLovin keeps true, and options are no longer required.
        deviceState(ConsentInformation.ConsentStatus.OBTAINED, false, false, false);
        Natives.consentAppLovin = false;
        UMPConsentManager.showPrivacyOptionsForm();
        shadowOf(game.getMainLooper()).idle();
        assertEquals("Consent service unreachable", ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.hasUserConsent(game));
        assertFalse(UMPConsentManager.isPrivacyOptionsRequired());
    }

    @Test
    public void preferencesAreReadWithTheirConversions() {
        start();
        // commit writes synchronously, so the values are there before they are read.
        game.getSharedPreferences(game.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt("one", 1).putInt("two", 2).putString("yes", "TRUE").putString("zero", "0")
                .putString("word", "maybe").putFloat("half", 0.5f).putBoolean("flag", true)
                .putString("name", "cafe").putLong("count", 7L).commit();

        // Worked conversions: int 1 gives true and 2 false; "TRUE" gives true; "0" and "maybe"
        // give false even with default true; 0.5f gives true; a missing key gives the default.
        assertEquals(Arrays.asList(true, false, true, false, false, true, true, true, false),
                Arrays.asList(UMPConsentManager.getBoolForKey("one", false), UMPConsentManager.getBoolForKey("two", false),
                        UMPConsentManager.getBoolForKey("yes", false), UMPConsentManager.getBoolForKey("zero", true),
                        UMPConsentManager.getBoolForKey("word", true), UMPConsentManager.getBoolForKey("half", false),
                        UMPConsentManager.getBoolForKey("flag", false), UMPConsentManager.getBoolForKey("missing", true),
                        UMPConsentManager.getBoolForKey("missing", false)));
        // A long is returned as its text "7", and a missing key as an empty string.
        assertEquals(Arrays.asList("cafe", "7", ""),
                Arrays.asList(UMPConsentManager.getStringForKey("name"), UMPConsentManager.getStringForKey("count"),
                        UMPConsentManager.getStringForKey("missing")));
    }
}
