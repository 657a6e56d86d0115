/*
 * Stand-in for the User Messaging Platform's consent information. The consent service is not
 * rebuilt: the device's answer (consent status, whether a form is available, whether privacy
 * options are required, whether the service can be reached) is kept in this app's preferences,
 * read back on each call and answered on the main looper. setDeviceState is for tests.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    static final String PREFS = "ump_consent_standin";

    private final SharedPreferences prefs;
    public int updateRequests = 0;
    public ConsentRequestParameters lastParameters;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setDeviceState(Context context, int status, boolean formAvailable,
                                      boolean privacyOptionsRequired, boolean reachable) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("status", status).putBoolean("form", formAvailable)
                .putBoolean("options", privacyOptionsRequired).putBoolean("reachable", reachable)
                .commit();
    }

    void setConsentStatus(int status) {
        prefs.edit().putInt("status", status).commit();
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        updateRequests++;
        lastParameters = parameters;
        // The parameters are only recorded, and the outcome depends on the stored reachability
        // alone.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isReachable()) {
                success.onConsentInfoUpdateSuccess();
            } else {
                failure.onConsentInfoUpdateFailure(new FormError(2, "Consent service unreachable"));
            }
        });
    }

    boolean isReachable() {
        return prefs.getBoolean("reachable", true);
    }

    public int getConsentStatus() {
        // With nothing stored this reads REQUIRED; the UMP SDK reports UNKNOWN until an update has
        // succeeded.
        return prefs.getInt("status", ConsentStatus.REQUIRED);
    }

    public boolean isConsentFormAvailable() {
        return prefs.getBoolean("form", true);
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        // With nothing stored this reads REQUIRED; the UMP SDK reports UNKNOWN before an update.
        return prefs.getBoolean("options", true) ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
