/*
 * Handles the user closing the consent form. The game resumes and any form error is read but
 * dropped. Consent gathering is then marked finished and the ad SDKs start with the manager's
 * stored callback.
 */
package app.ads;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.selmevex.ads.AdManager;
import com.selmevex.ads.UMPConsentManager;

public final class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    public final UMPConsentManager manager;

    public ConsentFormDismissListener(UMPConsentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        UMPConsentManager.resumeGame();
        if (formError != null) {
            formError.getErrorCode();
            formError.getMessage();
        }
        // Cleared before the SDKs start, so the flag already reads false when initialization
        // begins.
        manager.gatheringConsent = false;
        AdManager.initializeSdks(manager.consentGatheredListener.callback);
    }
}
