/*
 * Shared part of the Google Mobile Ads stand-ins for full-screen ads (rewarded and rewarded
 * interstitial). The ad service is not rebuilt: a load answers with an ad for the unit asked on
 * the main looper (an empty unit fails), and a shown ad is shown, grants its reward and is
 * dismissed, each on the main looper.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Consumer;
import java.util.function.Function;

public abstract class StandInFullScreenAd implements RewardItem {

    private final String adUnitId;
    private FullScreenContentCallback callback;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <T> void answerLoad(String adUnitId, Function<String, T> make, Consumer<T> loaded,
                                         Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                failed.accept(new LoadAdError(1, "Invalid ad unit id", new ResponseInfo(adUnitId)));
            } else {
                loaded.accept(make.apply(adUnitId));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        // With no callback set, this throws on the main looper, while the SDK shows an ad that has
        // no callback.
        main.post(() -> callback.onAdShowedFullScreenContent());
        main.post(() -> listener.onUserEarnedReward(this));
        main.post(() -> callback.onAdDismissedFullScreenContent());
    }

    @Override
    public int getAmount() {
        // Fixed reward; the SDK reports the amount and type configured for the ad unit.
        return 1;
    }

    @Override
    public String getType() {
        return "reward";
    }
}
