/*
 * Routes full-screen ad events to the rewarded-interstitial or the rewarded-video static state,
 * chosen by the adType fixed at construction. On close it clears the spent ad, requests a fresh
 * load and reports the reward outcome. A show failure goes through the same close path.
 */
package app.ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.selmevex.ads.AdMobRewardInterstitial;
import com.selmevex.ads.AdMobRewardVideo;

public final class FullScreenCallback extends FullScreenContentCallback {

    // 0 = rewarded interstitial, any other value = rewarded video
    public final int adType;

    public FullScreenCallback(int adType) {
        this.adType = adType;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Called when ad is shown.
        switch(adType) {
            case 0:
                AdMobRewardInterstitial.onAdmobRewardItShow();
                break;
            default:
                AdMobRewardVideo.onAdmobVideoShow();
                break;
        }
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        switch(adType) {
            case 0: {
                // The shown ad is dropped before loadAd requests a replacement.
                AdMobRewardInterstitial.rewardedInterstitialAd = null;
                AdMobRewardInterstitial.instance.loadAd();
                // Both branches pass rewardGranted through unchanged: false when the flag is
                // false, true otherwise.
                if (!AdMobRewardInterstitial.rewardGranted) {
                    AdMobRewardInterstitial.onAdmobRewardItClosed(false);
                } else {
                    AdMobRewardInterstitial.onAdmobRewardItClosed(true);
                }
                break;
            }
            default: {
                AdMobRewardVideo.rewardedAd = null;
                AdMobRewardVideo.instance.loadAd();
                if (!AdMobRewardVideo.rewardGranted) {
                    AdMobRewardVideo.onAdmobVideoCompleted(false);
                } else {
                    AdMobRewardVideo.onAdmobVideoCompleted(true);
                }
                // Only the video path sends a separate closed event after the completion result;
                // the interstitial path reports the result and the close in one call.
                AdMobRewardVideo.onAdmobVideoClosed();
                break;
            }
        }


    }

    /**
     * A failed show ends as a dismissal without a reward: the spent ad is cleared, a new one loads
     * and the game hears the close.
     */
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // The message is read in both branches and discarded, so adType changes nothing here.
        switch (adType) {
            case 0: {
                adError.getMessage();
                break;
            }
            default: {
                adError.getMessage();
                break;
            }
        }
        // Because the dismissal path is reused, the reported result is whatever rewardGranted
        // holds at this moment.
        onAdDismissedFullScreenContent();
    }

}
