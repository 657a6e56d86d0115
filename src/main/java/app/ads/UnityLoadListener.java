package app.ads;

import com.selmevex.ads.UnityAdsWrapper;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

public final class UnityLoadListener implements IUnityAdsLoadListener {

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
            // loading is cleared on both outcomes; ready reflects only the most recent attempt.
            UnityAdsWrapper.loading = false;
            UnityAdsWrapper.ready = true;

    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            UnityAdsWrapper.loading = false;
            UnityAdsWrapper.ready = false;

    }
}
