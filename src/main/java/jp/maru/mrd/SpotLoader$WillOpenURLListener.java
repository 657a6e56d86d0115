/*
 * Listener given a destination URL and its Spot, returning a boolean.
 */
package jp.maru.mrd;

public interface SpotLoader$WillOpenURLListener {
    /** 遷移先URLが通知されます。 */
    boolean willOpenURL(String url, Spot slot);
}
