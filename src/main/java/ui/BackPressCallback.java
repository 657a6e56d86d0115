/*
 * Registered as the window's back callback; each back gesture calls dismissTips on the activity it
 * was built with, not on the static instance.
 */
package ui;

import android.window.OnBackInvokedCallback;

import com.selmevex.happysandwichcafe.happysandwichcafe;

/**
 * Back on API 33+: dismisses the tips view, as the Back key does.
 */
public final class BackPressCallback implements OnBackInvokedCallback {

    public final happysandwichcafe activity;

    public BackPressCallback(happysandwichcafe activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.dismissTips();
    }
}
