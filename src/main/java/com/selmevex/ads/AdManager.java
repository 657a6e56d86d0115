/*
 * Starts consent gathering through UMPConsentManager, then brings up the ad, analytics, crash and
 * attribution SDKs once ads may be requested. InitializeAdsWithConsent stores the Activity in the
 * static field the other methods read, sends the consent info update, and then tries
 * initializeSdks without a callback. initializeSdks runs its setup at most once, guarded by
 * sdkInitialized. If consent does not yet allow ad requests and a callback is given, it starts
 * network monitoring that retries through ConsentRetryTask. The privacy flags for each SDK come
 * from native methods.
 */
package com.selmevex.ads;

import android.app.Activity;

import app.ads.AdInitListener;
import ads.ConsentCallback;
import app.ads.UmpConsentCallbacks;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentRequestParameters;
import com.selmevex.OSFunction.Reachability;
import com.selmevex.happysandwichcafe.R;
import com.selmevex.happysandwichcafe.happysandwichcafe;

import consent.ConsentGatheredHandler;
import consent.ConsentRetryTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxCrashlytics;

import v4.GameConsentCallback;

public class AdManager
{
    /**
     * Set by InitializeAdsWithConsent. checkConsentStatus, setTestDevices and setPrivacySettings
     * read it without a null check, so it must be set first.
     */
    public static Activity activity = null;
    /**
     * Atomic, so concurrent callers of initializeSdks cannot both pass the once-only check.
     */
    public static final AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    public static void InitializeAdsWithConsent(Activity _activity, ConsentCallback callback)
    {
        activity = _activity;

        // Check consent status
        checkConsentStatus(callback);

        // Passing null means a refusal at this point schedules no retry; only callers that pass a
        // callback get the network retry.
        initializeSdks(null);
    }

    public static void initializeSdks(ConsentCallback callback)
    {
        // Setup runs when ads can be requested, or when no Activity is stored (the consent manager
        // is then not consulted). Otherwise the else branch may schedule a retry.
        if (activity == null || UMPConsentManager.getInstance(activity).consentInformation.canRequestAds())
        {
            // getAndSet returns the old value, so the first caller sees false and goes on while
            // every later caller returns. The flag stays true even if a later step throws.
            if (sdkInitialized.getAndSet(true))
            {
                return;
            }

            // Initialize the Google Mobile Ads SDK
            MobileAds.initialize(activity, new AdInitListener());

            // Set Test Device
            setTestDevices();

            // Initialize ads wrapper
            AdMobBanner.Initialize(activity);
            // These wrappers take a Cocos2dxActivity, so the stored Activity must be one or the
            // cast throws ClassCastException.
            AdMobRewardVideo.Initialize((Cocos2dxActivity) activity);
            AdMobRewardInterstitial.Initialize((Cocos2dxActivity) activity);

            // Initialize Firebase Analytics wrapper
            FirebaseAnalyticsWrapper.Initialize(activity);

            // Initialize Unity Ads wrapper
            UnityAdsWrapper.Initialize((Cocos2dxActivity) activity);

            // Initialize Crashlytics
            Cocos2dxCrashlytics.Initialize(activity);

            // Initialize Tenjin sdk wrapper
            TenjinWrapper.Initialize(activity);

            // Set privacy settings
            setPrivacySettings();
        }
        else
        {
            // Without a callback nothing is scheduled, and setup waits for a later call.
            if (callback != null)
            {
                // Ads cannot be requested yet: retry once the network is available
                GameConsentCallback c = (GameConsentCallback) callback;
                // The callback must be a GameConsentCallback whose owner is the happysandwichcafe
                // activity, or the casts throw ClassCastException. A new Reachability is stored on
                // the game object each time.
                happysandwichcafe game = (happysandwichcafe) c.owner;
                game.reachability = new Reachability(happysandwichcafe.instance);
                game.reachability.setOnNetworkConnectedCallback(new ConsentRetryTask(c, 22));
                game.reachability.startNetworkMonitoring();
            }
        }
    }

    /**
     * Every ad load in the reward classes uses this plain request with no extras.
     */
    public static AdRequest buildRequest()
    {
        return new AdRequest.Builder().build();
    }

    public static void checkConsentStatus(ConsentCallback callback)
    {
        UMPConsentManager consentManager = UMPConsentManager.getInstance(activity);
        ConsentGatheredHandler handleCompletion = new ConsentGatheredHandler(callback, 21);
        consentManager.consentGatheredListener = handleCompletion;

        // A consent info update is already in progress or done
        if (consentManager.isConsentRequested)
        {
            // A later call only swaps the listener and returns, so the consent info update is sent
            // once, unless the network retry clears the flag to send it again.
            return;
        }

        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // The flag is set before the request is sent, so a call made while the request is pending
        // returns early instead of sending a second one.
        consentManager.isConsentRequested = true;
        // The same callback type is built twice, once as the success listener and once as the
        // failure listener.
        consentManager.consentInformation.requestConsentInfoUpdate(
                consentManager.activity, parameters, new UmpConsentCallbacks(consentManager), new UmpConsentCallbacks(consentManager));
    }

    /**
     * Becomes true as soon as the first setup begins, before the SDKs below have been initialized.
     */
    public static boolean isInitializedAds()
    {
        return sdkInitialized.get();
    }

    public static native boolean isConsentedAppLovin();
    public static native boolean isConsentedUnityAds();
    public static native boolean isConsentedDevelopAndImproveProducts();
    public static native boolean isConsentedMeasureAdPerformance();
    public static native boolean isEEAUser();

    /**
     * Must run after the wrappers are initialized. FirebaseAnalyticsWrapper.enabled and the Tenjin
     * consent call both return early while their SDK field is null, so calls made earlier would be
     * lost.
     */
    public static void setPrivacySettings()
    {
        // AppLovin
        boolean applovinConsent = isConsentedAppLovin();

        AppLovinPrivacySettings.setHasUserConsent(applovinConsent, (Cocos2dxActivity) activity);

        // UnityAds
        boolean consent_unity = isConsentedUnityAds();

        UnityAdsWrapper.consentHasObtained_GDPR(consent_unity, (Cocos2dxActivity) activity);

        // Crashlytics, Firebase
        boolean enabled = isConsentedDevelopAndImproveProducts();

        // One consent answer switches both Firebase Analytics collection and Crashlytics.
        FirebaseAnalyticsWrapper.enabled(enabled);
        Cocos2dxCrashlytics.enabled(enabled);

        // Tenjin
        enabled = isConsentedMeasureAdPerformance();

        TenjinWrapper.consentHasObtained_GDPR(enabled);
    }

    public static void setTestDevices()
    {
        // Get test device IDs from the resources
        String[] testDevices = activity.getResources().getStringArray(R.array.test_devices);
        List<String> testDeviceList = new ArrayList<>(Arrays.asList(testDevices));

        // Add all test device IDs to RequestConfiguration
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceList)
                .build();

        // Applies to ad requests made after this call; initializeSdks runs it before the banner
        // and reward wrappers start their loads.
        MobileAds.setRequestConfiguration(configuration);
    }
}
