/*
 * Stand-in for Play Games' achievements client: it keeps the achievements unlocked through it.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.LinkedHashSet;
import java.util.Set;

public class AchievementsClient {

    public final GoogleSignInAccount account;
    public final Set<String> unlocked = new LinkedHashSet<>();

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void unlock(String id) {
        unlocked.add(id);
    }
}
