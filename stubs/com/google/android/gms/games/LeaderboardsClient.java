/*
 * Stand-in for Play Games' leaderboards client: it keeps the best score submitted per
 * leaderboard, and its leaderboards screen is an Intent.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    public final GoogleSignInAccount account;
    public final Map<String, Long> scores = new HashMap<>();

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void submitScore(String leaderboardId, long score) {
        // Always keeps the highest score, while Play Games keeps the better score by the
        // leaderboard's order, which may be the lowest.
        scores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }
}
