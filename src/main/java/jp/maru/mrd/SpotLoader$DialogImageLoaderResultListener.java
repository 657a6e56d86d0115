/*
 * Callback that is handed a DialogImageContent as a load result.
 */
package jp.maru.mrd;

interface SpotLoader$DialogImageLoaderResultListener {
	void didReceiveResult(DialogImageContent content);
}
