/*
 * Runs when the sign-in task completes and writes both games clients onto the activity it was
 * built with, so whichever way the task ends, the two fields are set together.
 */
package callbacks;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.selmevex.happysandwichcafe.happysandwichcafe;

/**
 * Ends a silent sign-in: a signed-in account gets the games clients, and a failure clears them,
 * so the static helpers treat the user as signed out.
 */
public final class SignInCompleteListener implements OnCompleteListener<GoogleSignInAccount> {

    public final happysandwichcafe activity;
    public final int action;

    public SignInCompleteListener(happysandwichcafe activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onComplete(Task<GoogleSignInAccount> task) {
        // getResult is read only on success, since on a failed task it throws instead of giving an
        // account.
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            activity.achievementsClient = Games.getAchievementsClient(activity, account);
            activity.leaderboardsClient = Games.getLeaderboardsClient(activity, account);
        } else {
            // Clearing both means clients built for an earlier account never outlive a failed
            // sign-in.
            activity.achievementsClient = null;
            activity.leaderboardsClient = null;
        }
    }
}
