/*
 * Holds the completion flag until the GL thread runs it, then reports the flag through
 * UnityAdsWrapper.onUnityVideoCompleted.
 */
package app.ads;

import com.selmevex.ads.UnityAdsWrapper;

public final class UnityVideoCompletedRunnable implements Runnable {

    public final boolean completed;

    public UnityVideoCompletedRunnable(boolean completed) {
        this.completed = completed;
    }

    @Override
        public void run() {
            UnityAdsWrapper.onUnityVideoCompleted(this.completed);
        }
}
