/*
 * Runs one banner step chosen by the action code; adView must already exist, and codes other than
 * 2, 3 and 4 do nothing.
 */
package banner;

import android.view.View;

import com.selmevex.ads.AdManager;
import com.selmevex.ads.AdMobBanner;

/**
 * Banner work on the UI thread: 2 shows it, 3 hides it, 4 loads an ad into it.
 */
public final class BannerTask implements Runnable {

    public final int action;

    public BannerTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 2:
                AdMobBanner.adView.setVisibility(View.VISIBLE);
                break;
            case 3:
                // GONE rather than INVISIBLE, so the hidden banner takes no room in the layout.
                AdMobBanner.adView.setVisibility(View.GONE);
                break;
            case 4:
                AdMobBanner.adView.loadAd(AdManager.buildRequest());
                break;
        }
    }
}
