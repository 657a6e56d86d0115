/*
 * Stand-in for the Unity Ads SDK. The ad service is not rebuilt: start-up completes, a placement
 * loads once the SDK is started, and a shown placement plays to completion, each answered on the
 * main looper.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT }

    public enum UnityAdsLoadError { NOT_INITIALIZED, NO_FILL }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    public static String gameId;
    public static boolean testMode;
    private static boolean initialized = false;
    public static int loads = 0;

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void initialize(Context context, String id, boolean test, IUnityAdsInitializationListener listener) {
        gameId = id;
        testMode = test;
        post(() -> {
            if (id == null || id.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "No game id");
                return;
            }
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    /**
     * Any placement loads once started; Unity Ads can also answer NO_FILL.
     */
    public static void load(String placementId, IUnityAdsLoadListener listener) {
        loads++;
        post(() -> {
            if (initialized) {
                listener.onUnityAdsAdLoaded(placementId);
            } else {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NOT_INITIALIZED, "Not initialized");
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        post(() -> {
            if (!initialized) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Not initialized");
                return;
            }
            // No load is required first: any placement plays to completion here, where Unity Ads
            // reports NOT_READY for one that was not loaded.
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
