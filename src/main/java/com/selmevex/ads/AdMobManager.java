/*
 * Sets up the Google Mobile Ads SDK and the banner and reward video helpers, then applies one
 * personalization flag to analytics, AppLovin and Unity Ads. Initialize assumes personalized
 * consent, while InitializeWithConsent first asks ConsentGDPR and continues from its callback.
 * Both return early when a banner already exists. The flag lives in static state and buildRequest
 * reads it, so requests built after setup carry the non-personalized extra when consent was
 * refused. reconfigureConsentGDPR asks for consent again and re-applies the new flag to the
 * partner SDKs without recreating the ads.
 */
package com.selmevex.ads;

import android.app.Activity;
import android.os.Bundle;

import app.consent.callback.ConsentCallback;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * AdMob manager to initialize banner and reward video ads and to apply the GDPR consent
 */
public class AdMobManager {

    /**
     * Receives the banner created during setup, after the flag has been passed to the partner
     * SDKs.
     */
    public interface InitCallback {
        void onInitialized(AdMobBanner adMobBanner);
    }

    private final static String TAG = "AdMob_Manager";

    /**
     * Set near the end of setup and checked by both entry points to keep setup from running twice.
     */
    private static AdMobBanner mBanner;
    /**
     * Kept for reconfigureConsentGDPR, which takes no activity; setup casts it to
     * Cocos2dxActivity, so a plain Activity throws ClassCastException there.
     */
    private static Activity mActivity;

    /**
     * Starts false, so buildRequest asks for non-personalized ads until setup or a consent answer
     * sets it.
     */
    private static boolean mPersonalized = false;

    public static void Initialize(final Activity activity, final InitCallback callback) {
        if (mBanner != null) return;

        mActivity = activity;
        _initialize(true, callback);
    }

    public static void InitializeWithConsent(final Activity activity, final InitCallback callback) {
        if (mBanner != null) return;

        mActivity = activity;
        // Passing true makes ConsentGDPR report personalized when it has no stored status yet.
        ConsentGDPR.checkConsentStatus(activity, new ConsentCallback() {
            @Override
            public void onConsent(boolean personalized) {
                _initialize(personalized, callback);
            }
        }, true);
    }

    private static void _initialize(boolean personalized, final InitCallback callback) {

        // Stored before any ad helper is created so every request they build uses the new value.
        mPersonalized = personalized;

        String admob_id = mActivity.getResources().getString(R.string.ADMOB_APP_ADS_ID);
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Test devices are registered before the banner and reward video are created.
        setTestDevices();

        mBanner = AdMobBanner.Initialize(mActivity);
        AdMobRewardVideo.Initialize((Cocos2dxActivity) mActivity);


        // The wrapper must be initialized before its instance is read on the next line.
        FirebaseAnalyticsWrapper.Initialize(mActivity);
        FirebaseAnalyticsWrapper.instance.analytics.zzp(mPersonalized);

        AppLovinPrivacySettings.setHasUserConsent(mPersonalized, (Cocos2dxActivity) mActivity);

        UnityAdsWrapper.consentHasObtained_GDPR(mPersonalized, (Cocos2dxActivity) mActivity);

        // The callback is optional; setup still completes when it is null.
        if (callback != null) {
            callback.onInitialized(mBanner);
        }
    }

    /**
     * Only when consent is not personalized does the request get an AdMob extras bundle with npa
     * set to "1"; otherwise a plain request is built.
     */
    public static AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        // Si no tiene permiso para mostrar personlizados:
        if (!mPersonalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }


    /**
     * Clearing stored consent first stops ConsentGDPR from answering from its cache, so a fresh
     * consent update is requested. clearConsent reads ConsentGDPR's static context, so a
     * ConsentGDPR must already have been created, as InitializeWithConsent does.
     */
    public static void reconfigureConsentGDPR() {

        ConsentGDPR.clearConsent();

        ConsentCallback callback = new ConsentCallback() {
            @Override
            public void onConsent(boolean personalized) {

                // Repeats the flag propagation of _initialize, without touching the SDK or the
                // existing banner and reward video.
                mPersonalized = personalized;
                FirebaseAnalyticsWrapper.Initialize(mActivity);
                FirebaseAnalyticsWrapper.instance.analytics.zzp(mPersonalized);
                AppLovinPrivacySettings.setHasUserConsent(mPersonalized, (Cocos2dxActivity) mActivity);
                UnityAdsWrapper.consentHasObtained_GDPR(mPersonalized, (Cocos2dxActivity) mActivity);
            }
        };

        ConsentGDPR.checkConsentStatus(mActivity, callback, true);

    }

    /**
     * Replaces the SDK's request configuration with one holding only these test device ids.
     */
    public static void setTestDevices() {
        final List<String> testDevices = new ArrayList<>(Arrays.asList(
                "FF20F0B5C9D157717B1EBC42F953B227",
                "248153C1DC4D038B5F2FF09C2B5DEEAA",
                "8629E56BE178C53E6038F7B38AF9D4EF",
                "E71BC1FCCACEAD78CE4CA7166C111E83",
                "7641B7669526A675CFF697AB1B256297",
                "8012EBFDEE81735806558C33D0C8CE72",
                "28B6EFE48D4800ED397F325BE6288838",
                "D5AA938807B8A22907EC8C31DE8DCE87",
                "2F6120BE323669318B42DE625D721BD8",
                "F7DCC320C193D3675C45385E21981A51",
                "D093ABE140725FC8F288D766F04BCAC8",
                "D5A64D203D25415A1985E9691A2D7EE7"
        ));

        final RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build();

        MobileAds.setRequestConfiguration(requestConfiguration);
    }
}
