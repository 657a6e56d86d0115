/*
 * Pairs the caller's consent callback with an action code so that both travel together until
 * consent gathering ends; it holds data only and runs nothing itself.
 */
package consent;

import ads.ConsentCallback;

/**
 * Stored by AdManager.checkConsentStatus as UMPConsentManager.consentGatheredListener. When
 * consent gathering ends, the SDK start is handed its callback.
 */
public final class ConsentGatheredHandler {

    public final ConsentCallback callback;
    public final int action;

    public ConsentGatheredHandler(ConsentCallback callback, int action) {
        this.callback = callback;
        this.action = action;
    }
}
