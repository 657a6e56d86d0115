/*
 * Runs after the privacy options form closes. A form error is shown as a short toast on the
 * consent manager's activity, and nothing else happens. With no error, the privacy settings are
 * applied.
 */
package app.ads;

import android.widget.Toast;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.selmevex.ads.AdManager;
import com.selmevex.ads.UMPConsentManager;

public final class PrivacyOptionsDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    @Override
    public void onConsentFormDismissed(FormError formError) {
        if (formError != null) {
            Toast.makeText(UMPConsentManager.instance.activity, formError.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        AdManager.setPrivacySettings();
    }
}
