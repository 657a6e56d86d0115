/*
 * Stores the result of a rewarded-interstitial load in AdMobRewardInterstitial's static slot: the
 * loaded ad on success, null on failure.
 */
package app.ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.selmevex.ads.AdMobRewardInterstitial;

import java.util.Objects;

public final class RewardedInterstitialLoadCallback extends RewardedInterstitialAdLoadCallback {

    @Override
    public void onAdLoaded(RewardedInterstitialAd ad) {
            AdMobRewardInterstitial.rewardedInterstitialAd = ad;

    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
            AdMobRewardInterstitial.rewardedInterstitialAd = null;
            // The message and response info are turned into strings and the results dropped, so
            // failure details are not kept anywhere. Objects.toString yields "null" when the
            // response info is null.
            loadAdError.getMessage();
            ResponseInfo responseInfo = loadAdError.getResponseInfo();
            Objects.toString(responseInfo);

    }
}
