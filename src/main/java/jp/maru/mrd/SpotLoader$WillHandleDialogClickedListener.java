/*
 * Listener interface whose single method receives a Dialog and a Spot.
 */
package jp.maru.mrd;

import android.app.Dialog;

public interface SpotLoader$WillHandleDialogClickedListener {
    /** ダイアログがクリックされたときに通知されます。 */
    void willHandleDialogClicked(Dialog dialog, Spot slot);
}
