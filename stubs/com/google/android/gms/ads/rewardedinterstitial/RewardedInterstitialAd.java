/*
 * Stand-in for the Google Mobile Ads SDK's rewarded interstitial ad (see StandInFullScreenAd).
 */
package com.google.android.gms.ads.rewardedinterstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedInterstitialAd extends StandInFullScreenAd {

    public static int loads = 0;

    RewardedInterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        loads++;
        // Context and request are ignored; success or failure rests on the unit id alone.
        answerLoad(adUnitId, RewardedInterstitialAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }
}
