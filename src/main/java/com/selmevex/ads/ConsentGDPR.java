/*
 * Keeps a GDPR consent answer in the "Consent" shared preferences and reports it to callers as a
 * personalized flag. checkConsentStatus answers at once from the cache when ConsentReady is set.
 * Otherwise it stores a pending Runnable and requests a consent update through
 * ConsentInfoListener. saveConsentStatus then persists the status and runs that Runnable. The
 * context is static, and each constructor replaces it, so the static helpers use the context
 * passed most recently. Statuses are stored as 0, 1 and 2 for unknown, non-personalized and
 * personalized.
 */
package com.selmevex.ads;

import android.content.Context;
import android.content.SharedPreferences;

import app.consent.callback.ConsentCallback;
import app.consent.callback.ConsentInfoListener;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class ConsentGDPR {

    public static Context context = null;
    /**
     * Set only while a consent update is outstanding; saveConsentStatus runs it to deliver the
     * answer.
     */
    public Runnable pendingCallback = null;
    public ConsentForm consentForm;

    public ConsentGDPR(Context context) {
        this.context = context;
    }

    public static SharedPreferences getPreferences() {
        return context.getSharedPreferences("Consent", Context.MODE_PRIVATE);
    }

    public static boolean isEEAUser() {
        // Returns true when no EEA entry has been stored.
        boolean eea = getPreferences().getBoolean("EEA", true);
        return eea;
    }

    public static void saveConsentStatus(ConsentGDPR consent, ConsentStatus consentStatus) {
        String message = "saveConsentStatus = " + consentStatus;

        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
        getPreferences().edit()
                .putInt("ConsentStatus",consent.statusToValue(consentStatus))
                .apply();
        // An UNKNOWN status is saved but leaves the cache not ready, so the next check requests an
        // update again.
        if (consentStatus != ConsentStatus.UNKNOWN) {
            getPreferences().edit().putBoolean("ConsentReady", true).apply();
        }

        // Runs after the writes so loadConsent reads the status just stored.
        if (consent.pendingCallback != null) {
            consent.pendingCallback.run();
        }
    }

    public void loadConsent(ConsentCallback callback, boolean eea) {
        // A missing key reads as 0, which maps to UNKNOWN.
        ConsentStatus consentStatus = valueToStatus(getPreferences().getInt("ConsentStatus", statusToValue(ConsentStatus.UNKNOWN)));

        String message = "loadConsentStatus = " + consentStatus;

        // Without a stored status the value passed in is reported unchanged
        boolean personalized = eea;
        if (consentStatus != ConsentStatus.UNKNOWN) {
            // A stored 1 gives NON_PERSONALIZED and false, and a stored 2 gives true.
            personalized = (consentStatus == ConsentStatus.PERSONALIZED);
        }

        callback.onConsent(personalized);
    }

    public static void clearConsent() {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.remove("ConsentReady");
        edit.remove("ConsentStatus");
        edit.remove("EEA");
        // commit writes synchronously, so a check started right after this finds the keys gone.
        edit.commit();
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    public static void checkConsentStatus(Context context, final ConsentCallback callback, final boolean useServerLocation) {
        // Creating the instance replaces the static context that getPreferences uses below.
        final ConsentGDPR consent = new ConsentGDPR(context);

        if (getPreferences().getBoolean("ConsentReady", false)) {
            consent.loadConsent(callback, useServerLocation);
        } else {
            consent.pendingCallback = new Runnable() {
                @Override
                public void run() {
                    consent.loadConsent(callback, useServerLocation);
                }
            };


            String publisherId = context.getString(R.string.admob_key);
            String[] publisherIds = {publisherId};

            ConsentInformation consentInformation = ConsentInformation.getInstance(consent.context);
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoListener(consent));
        }

    }


    /**
     * Values other than 0, 1 and 2, such as 3 or -1, fall back to UNKNOWN.
     */
    public final ConsentStatus valueToStatus(int consentStatus) {
        switch (consentStatus) {
            case 0:
                return ConsentStatus.UNKNOWN;
            case 1:
                return ConsentStatus.NON_PERSONALIZED;
            case 2:
                return ConsentStatus.PERSONALIZED;
        }

        return ConsentStatus.UNKNOWN;
    }

    public final int statusToValue(ConsentStatus consentStatus) {
        // The stored value follows the enum's declaration order
        switch (consentStatus.ordinal()) {
            case 1:
                return 1;
            case 2:
                return 2;
        }

        // Ordinal 0, UNKNOWN, and any ordinal above 2 are stored as 0.
        return 0;
    }

}
