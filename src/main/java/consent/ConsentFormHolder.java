/*
 * A mutable box for a ConsentForm; form stays null until something assigns it.
 */
package consent;

import com.google.android.ump.ConsentForm;

/**
 * Holds a loaded consent form.
 */
public class ConsentFormHolder {

    public ConsentForm form;
}
