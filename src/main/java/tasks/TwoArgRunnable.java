/*
 * Lets one Runnable carry any of four rewarded-ad calls to the UI thread, where the SDK's load and
 * show calls are made. The two untyped arguments are cast according to the action code, so a
 * caller must pass the types each code expects. Codes outside 19 to 22 do nothing.
 */
package tasks;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.selmevex.ads.AdMobRewardInterstitial;
import com.selmevex.ads.AdMobRewardVideo;
import com.selmevex.happysandwichcafe.R;

/**
 * Rewarded ad work on the UI thread. 19 and 21 load a rewarded interstitial and a rewarded video
 * (first the request, then the load callback), with the ad unit id from resources; 20 and 22 set
 * the full-screen callback on the held ad and show it with the reward listener.
 */
public final class TwoArgRunnable implements Runnable {

    public final int action;
    /**
     * For 19 and 21 an AdRequest, for 20 and 22 a FullScreenContentCallback; a wrong type fails
     * with ClassCastException only when the task runs.
     */
    public final Object first;
    /**
     * For 19 a RewardedInterstitialAdLoadCallback, for 21 a RewardedAdLoadCallback, and for 20 and
     * 22 the listener that receives the reward.
     */
    public final Object second;

    public TwoArgRunnable(int action, Object first, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (action) {
            case 19:
                RewardedInterstitialAd.load(AdMobRewardInterstitial.activity,
                        AdMobRewardInterstitial.activity.getString(R.string.admob_reward_interstitial_id),
                        (AdRequest) first, (RewardedInterstitialAdLoadCallback) second);
                break;
            case 20:
                // The callback is set before show so that this showing's full-screen events reach
                // it; rewardedInterstitialAd must already hold a loaded ad, or this line throws.
                AdMobRewardInterstitial.rewardedInterstitialAd.setFullScreenContentCallback((FullScreenContentCallback) first);
                AdMobRewardInterstitial.rewardedInterstitialAd.show(AdMobRewardInterstitial.activity, (OnUserEarnedRewardListener) second);
                break;
            case 21:
                RewardedAd.load(AdMobRewardVideo.activity,
                        AdMobRewardVideo.activity.getString(R.string.admob_reward_video_id),
                        (AdRequest) first, (RewardedAdLoadCallback) second);
                break;
            case 22:
                AdMobRewardVideo.rewardedAd.setFullScreenContentCallback((FullScreenContentCallback) first);
                AdMobRewardVideo.rewardedAd.show(AdMobRewardVideo.activity, (OnUserEarnedRewardListener) second);
                break;
        }
    }
}
