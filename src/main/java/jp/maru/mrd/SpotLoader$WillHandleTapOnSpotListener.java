/*
 * Listener asked, per tapped Spot, whether the implementer handles the tap.
 */
package jp.maru.mrd;

public interface SpotLoader$WillHandleTapOnSpotListener {
	/** Spotのタップを自らが処理するときはtrueを返します。 */
	boolean willHandleTapOnSpot(Spot slot);
}
