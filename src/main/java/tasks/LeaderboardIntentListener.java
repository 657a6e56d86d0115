/*
 * Receives the leaderboards intent from a successful task and starts it from the static game
 * instance, which must already be set, or the call throws NullPointerException.
 */
package tasks;

import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;
import com.selmevex.happysandwichcafe.happysandwichcafe;

/**
 * Starts the leaderboards screen once its intent is ready.
 */
public final class LeaderboardIntentListener implements OnSuccessListener<Intent> {

    public final int action;

    public LeaderboardIntentListener(int action) {
        this.action = action;
    }

    @Override
    public void onSuccess(Intent intent) {
        happysandwichcafe.instance.startActivity(intent);
    }
}
