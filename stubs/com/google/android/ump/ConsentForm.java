/*
 * Stand-in for the User Messaging Platform's consent form. Nothing is drawn: showing the form
 * stands for the user answering it, so it is dismissed on the main looper and the consent is
 * then stored as obtained. A device that cannot reach the service gets a dismissal with an error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public static int shown = 0;

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    /**
     * May be shown any number of times, but a UMP form is shown only once and must then be loaded
     * again.
     */
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        shown++;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!information.isReachable()) {
                listener.onConsentFormDismissed(new FormError(2, "Consent service unreachable"));
                return;
            }
            information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            listener.onConsentFormDismissed(null);
        });
    }
}
