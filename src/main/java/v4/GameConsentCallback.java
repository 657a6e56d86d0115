/*
 * Carries its owner as a plain Object, so nothing here checks its type; ConsentRetryTask casts it
 * to the game activity.
 */
package v4;

import ads.ConsentCallback;

/**
 * A consent callback that knows its owner, the game activity, so that the network retry can be
 * set up on it.
 */
public class GameConsentCallback implements ConsentCallback {

    public final Object owner;
    public final int action;

    public GameConsentCallback(Object owner, int action) {
        this.owner = owner;
        this.action = action;
    }
}
