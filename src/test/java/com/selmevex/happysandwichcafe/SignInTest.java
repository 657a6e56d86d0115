/*
 * Robolectric tests of the game activity's sign-in. They check that games calls made while signed
 * out lead to a sign-in request, and that a sign-in result arriving through onActivityResult sets
 * or clears the achievements and leaderboards clients. They also check that a pause-resume cycle
 * follows the account held in GoogleSignIn.signedInAccountId. Each test gets a freshly built
 * activity.
 */
package com.selmevex.happysandwichcafe;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.selmevex.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class})
public class SignInTest {

    private ActivityController<happysandwichcafe> controller;
    private happysandwichcafe game;

    @Before
    public void setUp() {
        Natives.reset();
        // setup() runs create, start and resume, and the looper is then idled so work posted
        // during start-up has run before a test begins.
        controller = Robolectric.buildActivity(happysandwichcafe.class).setup();
        game = controller.get();
        shadowOf(game.getMainLooper()).idle();
    }

    private void signInResult(int resultCode, Intent data) {
        // The first test expects the sign-in intent to carry request code 9001, so results sent
        // with it are taken as sign-in results.
        game.onActivityResult(9001, resultCode, data);
    }

    @Test
    public void signedOutTheLeaderboardAsksForSignInAndAfterItTheGamesCallsGoThrough() {
        // These calls are made while signed out, and only the sign-in request they lead to is
        // checked. The asserts below count what the repeated calls did after sign-in.
        happysandwichcafe.unlockAchievement("a1");
        happysandwichcafe.postScore(1500, "lb");
        happysandwichcafe.showLeaderboard("lb");

        ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());

        signInResult(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "player1"));
        happysandwichcafe.unlockAchievement("a1");
        happysandwichcafe.postScore(1500, "lb");
        happysandwichcafe.showLeaderboard("lb");
        shadowOf(game.getMainLooper()).idle();

        assertEquals(Collections.singleton("a1"), game.achievementsClient.unlocked);
        assertEquals(Long.valueOf(1500), game.leaderboardsClient.scores.get("lb"));
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailedSignInResultSignsOut() {
        // A successful result comes first so that there are clients for the failed one to clear.
        signInResult(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "player1"));
        assertNotNull(game.leaderboardsClient);

        // The result is cancelled with null data, so the activity must accept a missing Intent
        // here.
        signInResult(Activity.RESULT_CANCELED, null);

        assertNull(game.achievementsClient);
        assertNull(game.leaderboardsClient);
    }

    @Test
    public void silentSignInOnResumeSetsAndClearsTheClients() {
        assertNull(game.achievementsClient);

        // The account id is set before pause and resume so the resume sees it. Setting it back to
        // null below makes the same cycle clear both clients.
        GoogleSignIn.signedInAccountId = "player1";
        controller.pause().resume();
        shadowOf(game.getMainLooper()).idle();
        assertEquals("player1", game.achievementsClient.account.getId());
        assertEquals("player1", game.leaderboardsClient.account.getId());

        GoogleSignIn.signedInAccountId = null;
        controller.pause().resume();
        shadowOf(game.getMainLooper()).idle();
        assertNull(game.achievementsClient);
        assertNull(game.leaderboardsClient);
    }
}
