/*
 * Wraps Unity Ads for a single rewarded placement, "rewardedVideo", with static state shared by
 * the game. Initialize stores the activity and starts the SDK with the game ID from resources.
 * load requests an ad unless a load is already in progress. show plays the ad only while ready is
 * true. The listener objects receive the SDK callbacks, and onUnityVideoCompleted reports the
 * playback result to native code.
 */
package com.selmevex.ads;

import com.selmevex.happysandwichcafe.R;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import org.cocos2dx.lib.Cocos2dxActivity;

import app.ads.UnityInitListener;
import app.ads.UnityLoadListener;
import app.ads.UnityShowListener;

public class UnityAdsWrapper {

    /**
     * Cleared by load. Nothing in this class sets it back to true.
     */
    public static boolean ready = false;
    /**
     * Stored by Initialize. show uses it, so Initialize must run before show.
     */
    public static Cocos2dxActivity activity;

    public final static UnityInitListener initListener = new UnityInitListener();
    public final static UnityLoadListener loadListener = new UnityLoadListener();

    public final static UnityShowListener showListener = new UnityShowListener();
    /**
     * Set by load and never cleared here. While it is true, further load calls return at once.
     */
    public static boolean loading = false;
    public static native void onUnityVideoCompleted(boolean completed);

    public static void Initialize(Cocos2dxActivity act) {
        // Unity Ads 초기화
        activity = act;
        String unityGameID = activity.getString(R.string.unity_game_id);
        // The third argument is the SDK's test-mode flag, so this always runs in live mode.
        UnityAds.initialize(activity, unityGameID, false, initListener);
    }

    /**
     * Writes "gdpr.consent" into Unity Ads metadata. It uses the activity passed in, not the
     * stored one, so it can run before Initialize.
     */
    public static void consentHasObtained_GDPR(boolean consent, Cocos2dxActivity activity)
    {

        MetaData metaData = new MetaData(activity);
        metaData.set("gdpr.consent", consent);
        metaData.commit();


    }

    public static boolean isReady() {
        return ready;
    }

    public static void load() {
        if (loading)
            return;
        loading = true;
        ready = false;
        // The placement ID must match the one show uses.
        UnityAds.load("rewardedVideo", loadListener);
    }

    public static void show() {
        if (isReady())
            UnityAds.show(activity, "rewardedVideo", showListener);
    }

}
