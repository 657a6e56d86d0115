/*
 * Called by the ads SDK when the user earns the reward; it only sets the matching class's static
 * flag, and nothing here clears it.
 */
package rewards;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.selmevex.ads.AdMobRewardInterstitial;
import com.selmevex.ads.AdMobRewardVideo;

/**
 * Marks the reward of the showing ad as granted: 13 for the rewarded interstitial, 14 for the
 * rewarded video.
 */
public final class RewardListener implements OnUserEarnedRewardListener {

    public final int adType;

    public RewardListener(int adType) {
        this.adType = adType;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        if (adType == 13) {
            AdMobRewardInterstitial.rewardGranted = true;
        } else {
            AdMobRewardVideo.rewardGranted = true;
        }
    }
}
