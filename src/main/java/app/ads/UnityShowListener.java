/*
 * Acts only at the end of a Unity ad show. Whether the show reached COMPLETED is posted to the
 * game's GL thread, and the next ad load starts at once. Show failure, start and click events are
 * ignored.
 */
package app.ads;

import com.selmevex.ads.UnityAdsWrapper;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public final class UnityShowListener implements IUnityAdsShowListener {

    @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {}

        @Override
        public void onUnityAdsShowStart(String placementId) {}

        @Override
        public void onUnityAdsShowClick(String placementId) {}

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            // Any other completion state, such as a skip, counts as not completed.
            boolean completed = (state == UnityAds.UnityAdsShowCompletionState.COMPLETED);
            UnityAdsWrapper.activity.runOnGLThread(
                new UnityVideoCompletedRunnable(completed));
            UnityAdsWrapper.load();
        }
}
