/*
 * Carries a string and a kind code so the work can run later. Kind 0 logs a Firebase screen_view
 * event with the string as the screen name. Any other kind loads the string as a URL in the cafe
 * activity's tips web view.
 */
package app.ads;

import android.os.Bundle;

import com.selmevex.OSFunction.TipsWebView;
import com.selmevex.ads.FirebaseAnalyticsWrapper;
import com.selmevex.happysandwichcafe.happysandwichcafe;

public final class ScreenViewRunnable implements Runnable {

    // 0 logs a screen view; any other value opens the string as a URL in the tips web view
    public final int kind;
    public final String screenName;

    public ScreenViewRunnable(String screenName, int kind) {
        this.kind = kind;
        this.screenName = screenName;
    }

    @Override
    public void run() {
        switch(this.kind) {
            case 0: {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", this.screenName);
                FirebaseAnalyticsWrapper.analytics.logEvent("screen_view", bundle);
                break;
            }
            default: {
                // Reads the static activity instance, so that instance must be set before a
                // non-zero kind runs.
                happysandwichcafe activity = happysandwichcafe.instance;
                TipsWebView webView = activity.tipsWebView;
                // Without a tips web view the URL goes unused, and the activity shows its fallback
                // instead.
                if (webView != null) {
                    webView.loadUrl(this.screenName);
                    webView.show();
                } else {
                    activity.showTipsFallback();
                }
                break;
            }
        }
    }
}
