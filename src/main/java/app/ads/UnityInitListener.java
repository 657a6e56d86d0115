/*
 * Starts the first Unity ad load once the Unity Ads SDK finishes initializing. An initialization
 * failure is ignored, so no load is requested on that path.
 */
package app.ads;

import com.selmevex.ads.UnityAdsWrapper;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

public final class UnityInitListener implements IUnityAdsInitializationListener {

    @Override
        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {}

        @Override
        public void onInitializationComplete() {
            UnityAdsWrapper.load();
        }
}
