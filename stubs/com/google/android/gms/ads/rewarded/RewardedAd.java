/*
 * Stand-in for the Google Mobile Ads SDK's rewarded ad (see StandInFullScreenAd).
 */
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedAd extends StandInFullScreenAd {

    public static int loads = 0;

    RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        loads++;
        // Context and request are ignored; only the unit id decides the answer.
        answerLoad(adUnitId, RewardedAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }
}
