/*
 * Listener receiving the Dialog and Spot for a close-button click.
 */
package jp.maru.mrd;

import android.app.Dialog;

public interface SpotLoader$WillHandleDialogCloseButtonClickedListener {
    /** ダイアログの閉じるボタンがクリックされたときに通知されます。 */
    void willHandleDialogCloseButtonClicked(Dialog dialog, Spot slot);
}
