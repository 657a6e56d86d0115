/*
 * Moves the retry from the connectivity thread to the UI thread, where the consent state is
 * changed and checked. The callback's owner carries the activity that both steps need.
 */
package consent;

import com.selmevex.ads.AdManager;
import com.selmevex.ads.UMPConsentManager;
import com.selmevex.happysandwichcafe.happysandwichcafe;

import v4.GameConsentCallback;

/**
 * The network retry of the consent and SDK start. Reachability runs it on a connectivity thread when
 * a network with internet comes up: the monitoring that ran it is stopped, and the consent info
 * update is sent again on the UI thread, as on the first start. Its answer hands on to the SDK
 * start, which sets up a new retry if ads still cannot be requested.
 */
public final class ConsentRetryTask implements Runnable {

    public final GameConsentCallback callback;
    public final int action;

    public ConsentRetryTask(GameConsentCallback callback, int action) {
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void run() {
        // owner must be the game activity; any other owner fails this cast with a
        // ClassCastException before monitoring is stopped.
        happysandwichcafe game = (happysandwichcafe) callback.owner;
        game.reachability.stopNetworkMonitoring();
        game.runOnUiThread(() -> {
            // The flag is cleared first so that the check runs as the first start did.
            UMPConsentManager.getInstance(game).isConsentRequested = false;
            AdManager.checkConsentStatus(callback);
        });
    }
}
