/*
 * Receives the ad SDK's initialization-complete callback and does nothing with it; the status
 * argument is never read.
 */
package app.ads;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdInitListener implements OnInitializationCompleteListener {

    @Override
        public void onInitializationComplete(InitializationStatus init) {
        }
}
