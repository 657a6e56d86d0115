/*
 * Stores the result of a rewarded-video load in AdMobRewardVideo's static slot: the ad on success,
 * null on failure.
 */
package app.ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.selmevex.ads.AdMobRewardVideo;

import java.util.Objects;

public final class RewardedVideoLoadCallback extends RewardedAdLoadCallback {

    @Override
    public void onAdLoaded(RewardedAd ad) {
            AdMobRewardVideo.rewardedAd = ad;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
            AdMobRewardVideo.rewardedAd = null;
            // The message and response info are read and discarded. Objects.toString accepts a
            // null response info.
            loadAdError.getMessage();
            ResponseInfo responseInfo = loadAdError.getResponseInfo();
            Objects.toString(responseInfo);

    }
}
