/*
 * Keeps one rewarded video ad loaded and shows it when the game asks. Initialize builds the single
 * instance, and its constructor records the activity and requests an ad. isReady returns whether
 * an ad is held and asks for one when it is missing. show clears rewardGranted and hands the
 * display, with new callback objects, to the UI thread. The native methods tell the game when the
 * video shows, completes and closes.
 */
package com.selmevex.ads;

import app.ads.FullScreenCallback;
import app.ads.RewardedVideoLoadCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.cocos2dx.lib.Cocos2dxActivity;

import rewards.RewardListener;

import tasks.TwoArgRunnable;

public class AdMobRewardVideo
{
    public static AdMobRewardVideo instance = null;
    public static Cocos2dxActivity activity = null;
    public static RewardedAd rewardedAd = null;
    /**
     * Cleared by show before each display, so only the current video can set it.
     */
    public static boolean rewardGranted = false;

    final public Object lock = new Object();

    public AdMobRewardVideo(Cocos2dxActivity _activity)
    {
        activity = _activity;

        loadAd();
    }

    public static AdMobRewardVideo Initialize(Cocos2dxActivity _activity)
    {
        if (instance != null)
        {
            return instance;
        }

        instance = new AdMobRewardVideo(_activity);

        return instance;
    }

    public static boolean isReady()
    {
        if (rewardedAd == null)
        {
            if (instance != null)
            {
                // Starting a load here does not change the answer: this call returns false, and
                // the ad arrives later on the UI thread.
                instance.loadAd();
            }
        }

        return rewardedAd != null;
    }

    public static native void onAdmobVideoClosed();
    public static native void onAdmobVideoCompleted(boolean rewarded);
    public static native void onAdmobVideoShow();

    public static void show()
    {
        if (activity != null)
        {
            if (rewardedAd != null)
            {
                // Nothing happens without an activity or a loaded ad.
                rewardGranted = false;

                RewardListener rewardItems = new RewardListener(14);

                FullScreenCallback fullScreenContentCallback = new FullScreenCallback(1);

                activity.runOnUiThread(new TwoArgRunnable(22, fullScreenContentCallback, rewardItems));
            }
        }
    }

    public final void loadAd()
    {
        synchronized (lock)
        {
            // Synchronized with the null check, so no load is posted while an ad is in hand.
            if (rewardedAd == null)
            {
                RewardedVideoLoadCallback loadCallback = new RewardedVideoLoadCallback();

                AdRequest adRequest = AdManager.buildRequest();

                activity.runOnUiThread(new TwoArgRunnable(21, adRequest, loadCallback));
            }
        }
    }
}
