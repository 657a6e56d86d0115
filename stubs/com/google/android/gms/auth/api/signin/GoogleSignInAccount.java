/*
 * Stand-in for a Google Sign-In account: an id, which also serves as the player's name.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        // Returns the id; a real account gives the user's name.
        return id;
    }

    public String getGivenName() {
        return id;
    }
}
