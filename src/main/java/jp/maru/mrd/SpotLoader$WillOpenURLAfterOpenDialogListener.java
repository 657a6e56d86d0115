/*
 * Listener given the destination URL and Spot, returning a boolean.
 */
package jp.maru.mrd;

public interface SpotLoader$WillOpenURLAfterOpenDialogListener {
    /** ダイアログ表示後の遷移先URLが通知されます。 */
    boolean willOpenURLAfterOpenDialog(String url, Spot slot);
}
