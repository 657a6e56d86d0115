/*
 * Opens the consent platform's privacy options form on the consent manager's activity and hands
 * its dismissal to PrivacyOptionsDismissListener.
 */
package app.ads;

import com.google.android.ump.UserMessagingPlatform;
import com.selmevex.ads.UMPConsentManager;

public final class PrivacyOptionsRunnable implements Runnable {

    @Override
    public void run() {
        UserMessagingPlatform.showPrivacyOptionsForm(UMPConsentManager.instance.activity,
                new PrivacyOptionsDismissListener());
    }
}
