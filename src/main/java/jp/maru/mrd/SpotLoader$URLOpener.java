package jp.maru.mrd;

/** URLを開く動作をするインスタンスです。ユーザー定義して利用します。 */
public interface SpotLoader$URLOpener {
	/** URL stringをもらい何かします。 */
	void openURL(String url);
}
