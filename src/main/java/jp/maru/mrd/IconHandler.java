package jp.maru.mrd;

/**
 * Receives what an IconLoader loads for the icon registered under a key.
 */
public interface IconHandler<T> {

	/** An ad's content arrived for the icon; called on the loader's thread. */
	void iconLoaderDidReceiveContent(IconLoader<T> loader, T key, IconContent content);

	/** No ad could be loaded for the icon. */
	void iconLoaderDidFailToLoad(IconLoader<T> loader, T key);

	/** Loading stopped and the icon's content was dropped. */
	void iconLoaderClearContent(IconLoader<T> loader, T key);
}
