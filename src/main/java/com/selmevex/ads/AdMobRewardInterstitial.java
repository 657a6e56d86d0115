/*
 * Keeps one rewarded interstitial ad loaded and shows it on request. Initialize creates the single
 * instance, and its constructor stores the activity and starts a load. isReady reports whether an
 * ad is held and starts a new load when none is. show resets rewardGranted and posts the display,
 * with fresh callback objects, to the UI thread. The native methods report the show and the close
 * back to the game.
 */
package com.selmevex.ads;

import app.ads.FullScreenCallback;
import app.ads.RewardedInterstitialLoadCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

import org.cocos2dx.lib.Cocos2dxActivity;

import rewards.RewardListener;

import tasks.TwoArgRunnable;

public class AdMobRewardInterstitial
{
    public static AdMobRewardInterstitial instance = null;
    public static Cocos2dxActivity activity = null;
    public static RewardedInterstitialAd rewardedInterstitialAd = null;
    /**
     * Reset to false by show before each display, so a reward from an earlier ad is not carried
     * over.
     */
    public static boolean rewardGranted;

    final public Object lock = new Object();

    public AdMobRewardInterstitial(Cocos2dxActivity _activity)
    {
        activity = _activity;

        loadAd();
    }

    public static AdMobRewardInterstitial Initialize(Cocos2dxActivity _activity)
    {
        if (instance != null)
        {
            return instance;
        }

        instance = new AdMobRewardInterstitial(_activity);

        return instance;
    }

    public static boolean isReady()
    {
        if (rewardedInterstitialAd == null)
        {
            if (instance != null)
            {
                // A missing ad starts a load, but this call still returns false because the load
                // finishes later on the UI thread.
                instance.loadAd();
            }
        }

        return rewardedInterstitialAd != null;
    }

    public static native void onAdmobRewardItClosed(boolean rewarded);
    public static native void onAdmobRewardItShow();

    public static void show()
    {
        if (activity != null)
        {
            if (rewardedInterstitialAd != null)
            {
                // Does nothing when no activity or no loaded ad is held.
                rewardGranted = false;

                RewardListener rewardItems = new RewardListener(13);

                FullScreenCallback fullScreenContentCallback = new FullScreenCallback(0);

                activity.runOnUiThread(new TwoArgRunnable(20, fullScreenContentCallback, rewardItems));
            }
        }
    }

    public final void loadAd()
    {
        synchronized (lock)
        {
            // The lock and the null check keep a load from being posted while an ad is already
            // held.
            if (rewardedInterstitialAd == null)
            {
                RewardedInterstitialLoadCallback loadCallback = new RewardedInterstitialLoadCallback();

                AdRequest adRequest = AdManager.buildRequest();

                activity.runOnUiThread(new TwoArgRunnable(19, adRequest, loadCallback));
            }
        }
    }
}
