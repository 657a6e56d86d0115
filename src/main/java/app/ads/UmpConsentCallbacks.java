/*
 * Drives the consent flow after the consent info updates. A consent form is loaded only when one
 * is available and the status is REQUIRED. A loaded form pauses the game and is shown, and its
 * close is handled by ConsentFormDismissListener. Every other outcome, including both failures,
 * clears gatheringConsent and starts the ad SDKs with the manager's stored callback. One class
 * implements all four listener interfaces, and each instance shares the same manager.
 */
package app.ads;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.selmevex.ads.AdManager;
import com.selmevex.ads.UMPConsentManager;

public final class UmpConsentCallbacks implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
                                     ConsentInformation.OnConsentInfoUpdateFailureListener,
                                     UserMessagingPlatform.OnConsentFormLoadSuccessListener,
                                     UserMessagingPlatform.OnConsentFormLoadFailureListener {

    public final UMPConsentManager manager;
    public UmpConsentCallbacks(UMPConsentManager manager) {
        this.manager = manager;
    }

    // ── ConsentInformation.OnConsentInfoUpdateSuccessListener ────────────────
    @Override
    public void onConsentInfoUpdateSuccess() {
        ConsentInformation consentInformation = manager.consentInformation;
        if (consentInformation.isConsentFormAvailable()) {
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                // This class serves as both the form-load success and failure listener; two
                // separate instances are passed, both bound to the same manager.
                UserMessagingPlatform.loadConsentForm(manager.activity, new UmpConsentCallbacks(manager),
                        new UmpConsentCallbacks(manager));
            } else {
                // A form exists but the status is not REQUIRED, so gathering ends here without
                // showing it.
                manager.gatheringConsent = false;
                AdManager.initializeSdks(manager.consentGatheredListener.callback);
            }
        } else {
            manager.gatheringConsent = false;
            AdManager.initializeSdks(manager.consentGatheredListener.callback);
        }
    }

    // ── ConsentInformation.OnConsentInfoUpdateFailureListener ────────────────
    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
        // The error code and message are read and dropped, so a failed update still lets the SDKs
        // start.
        formError.getErrorCode();
        formError.getMessage();
        manager.gatheringConsent = false;
        AdManager.initializeSdks(manager.consentGatheredListener.callback);
    }

    // ── UserMessagingPlatform.OnConsentFormLoadSuccessListener ───────────────
    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        // The game stays paused until ConsentFormDismissListener resumes it when the form closes.
        UMPConsentManager.pauseGame();
        consentForm.show(manager.activity, new ConsentFormDismissListener(manager));
    }

    // ── UserMessagingPlatform.OnConsentFormLoadFailureListener ───────────────
    @Override
    public void onConsentFormLoadFailure(FormError formError) {
        formError.getErrorCode();
        formError.getMessage();
        manager.gatheringConsent = false;
        AdManager.initializeSdks(manager.consentGatheredListener.callback);
    }
}
