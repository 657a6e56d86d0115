/*
 * Registration order in _handlers fixes each icon's group number, and requests, shown ads and taps
 * are all found through that order. Loads and tap requests share one daemon thread, so a tap waits
 * behind a running load. load works on a snapshot of the keys without the lock. Only deliver
 * writes results back, under the lock and only while started, so a load cut short by stopLoading
 * changes nothing.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads the icon ads of one media code from the ad network for the icons registered with
 * putIconHandler. Each icon is a delay group, numbered in the order of registration, that is
 * offered imageCount candidate ads; the first whose image loads is shown. Loading runs on the
 * loader's own thread and repeats every refresh interval while started. A tap on an icon asks the
 * network for the shown ad's landing page and opens it.
 *
 * The network's address is the system property jp.maru.mrd.server; without it, the network's own
 * host.
 */
public class IconLoader<T> {

	/** Opens the network's pages for the loader. */
	public interface URLOpener {
		void openOptoutInfoPage(String url, Activity activity);
	}

	public static final String SERVER_PROPERTY = "jp.maru.mrd.server";
	static final String DEFAULT_SERVER = "http://api.adnetwork.example/";
	private static final int TIMEOUT_MS = 10000;

	/** The ad shown by a group: its place among the group's candidates, and its content. */
	private static final class Shown {
		final int index;
		final SpotContent content;

		Shown(int index, SpotContent content) {
			this.index = index;
			this.content = content;
		}
	}

	private final int _imageCount;
	private final String _mediaCode;
	private final int _refreshInterval;
	/**
	 * Insertion-ordered, so a key's place in keySet is its group number; putting an existing key
	 * again keeps its place.
	 */
	private final Map<T, IconHandler<T>> _handlers = new LinkedHashMap<T, IconHandler<T>>();
	/**
	 * Holds only keys with a loaded ad; a key without an entry has nothing shown, and taps on its
	 * group are refused.
	 */
	private final Map<T, Shown> _shown = new HashMap<T, Shown>();
	private final ScheduledThreadPoolExecutor _executor = new ScheduledThreadPoolExecutor(1, r -> {
		Thread thread = new Thread(r, "mrd-icon-loader");
		thread.setDaemon(true);
		return thread;
	});
	private boolean _isStarted = false;
	private Future<?> _loading;
	private Future<?> _touch;

	private final URLOpener _urlOpener = new URLOpener() {
		@Override
		public void openOptoutInfoPage(String url, Activity activity) {
			open(activity, url);
		}
	};

	public IconLoader(Activity activity, int imageCount, String mediaCode, int refreshInterval) {
		_imageCount = imageCount;
		_mediaCode = mediaCode;
		_refreshInterval = refreshInterval;
		// The thread ends while the loader is idle, so a loader left behind holds none.
		_executor.setKeepAliveTime(10, TimeUnit.SECONDS);
		_executor.allowCoreThreadTimeOut(true);
	}

	public static String optoutInformationUrl() {
		return "http://public.adnetwork.example/optout/";
	}

	public URLOpener getURLOpener() {
		return _urlOpener;
	}

	public synchronized void putIconHandler(T key, IconHandler<T> handler) {
		_handlers.put(key, handler);
	}

	public synchronized void removeIconHandler(T key) {
		// Removing a key shifts every later group down by one, and the key's shown ad goes with
		// it.
		_handlers.remove(key);
		_shown.remove(key);
	}

	/** Loads at once, then every refresh interval, until stopLoading. */
	public synchronized boolean startLoading() {
		if (_isStarted) {
			return false;
		}
		_isStarted = true;
		// Delay 0 loads at once; each later load starts _refreshInterval seconds after the
		// previous one ends. The interval must be above zero, since scheduleWithFixedDelay rejects
		// zero or less.
		_loading = _executor.scheduleWithFixedDelay(this::load, 0, _refreshInterval, TimeUnit.SECONDS);
		return true;
	}

	/** Stops loading and a pending tap, and clears every icon's content. */
	public synchronized boolean stopLoading() {
		if (!_isStarted) {
			return false;
		}
		_isStarted = false;
		// cancel(true) interrupts a load in progress; any result it still carries to deliver is
		// dropped there, because _isStarted is now false.
		_loading.cancel(true);
		if (_touch != null) {
			_touch.cancel(true);
		}
		_shown.clear();
		for (Map.Entry<T, IconHandler<T>> entry : _handlers.entrySet()) {
			entry.getValue().iconLoaderClearContent(this, entry.getKey());
		}
		return true;
	}

	/** True while a tap's landing page is being asked of the network. */
	public synchronized boolean hasActiveTouchProcess() {
		return _touch != null && !_touch.isDone();
	}

	/**
	 * Callers hold the lock. The key is found by copying keySet into a list, so each lookup is one
	 * pass over the icons; a group outside 0 to size-1 gives null.
	 */
	private Shown shownFor(int group) {
		if (group < 0 || group >= _handlers.size()) {
			return null;
		}
		return _shown.get(new ArrayList<T>(_handlers.keySet()).get(group));
	}

	/** The place of the shown ad among the group's candidates, from 0; -1 while none is shown. */
	public synchronized int getCurrentIndexForDelayGroup(int group) {
		final Shown shown = shownFor(group);
		return shown == null ? -1 : shown.index;
	}

	/**
	 * A tap on the group's ad at the given place, counted from 1. Only the shown ad opens, one tap
	 * at a time: true when its landing page is being opened.
	 */
	public synchronized boolean handleTouchEventForDelayGroup(final Activity activity, int group, int number) {
		final Shown shown = shownFor(group);
		// number counts from 1. With the third candidate shown (index 2), only number 3 opens, and
		// a second tap is refused until the first request is done.
		if (!_isStarted || shown == null || shown.index != number - 1 || hasActiveTouchProcess()) {
			return false;
		}
		final String adKey = shown.content.getKey();
		_touch = _executor.submit(() -> openLandingPage(activity, adKey));
		return true;
	}

	private void openLandingPage(Activity activity, String adKey) {
		try {
			// The ad's key is URL-encoded into the query, and the response body, trimmed of
			// surrounding whitespace, is taken as the landing page URL.
			final String url = new String(fetch(mediaURL() + "/click?key=" + URLEncoder.encode(adKey, "UTF-8")), "UTF-8").trim();
			// startActivity runs on the UI thread; a failed request only logs, and the finished
			// future lets the next tap through.
			activity.runOnUiThread(() -> open(activity, url));
		} catch (IOException e) {
			Log.w("mrd", "Could not get the landing page: " + e);
		}
	}

	private static void open(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.i("mrd", "Could not open url: " + url);
		}
	}

	private String mediaURL() throws IOException {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		// Adds a slash only when the server lacks one, then the form-encoded media code, so a code
		// "a b" becomes "a+b".
		return (server.endsWith("/") ? server : server + "/") + URLEncoder.encode(_mediaCode, "UTF-8");
	}

	/** One load: candidates for every registered icon in one request, then their images. */
	final void load() {
		final List<T> keys;
		synchronized (this) {
			// A snapshot taken under the lock, so that network work runs without it; an icon
			// registered mid-load waits for the next load.
			keys = new ArrayList<T>(_handlers.keySet());
		}
		if (keys.isEmpty()) {
			return;
		}
		JSONArray ads;
		try {
			// One request covers every group: 3 icons with imageCount 4 ask for count=12.
			ads = new JSONArray(new String(fetch(mediaURL() + "/icons?count=" + keys.size() * _imageCount), "UTF-8"));
		} catch (IOException | JSONException e) {
			Log.w("mrd", "Could not load icon ads: " + e);
			// A failed request becomes an empty list, so every group below reports a failed load
			// rather than keeping its old state.
			ads = new JSONArray();
		}
		for (int group = 0; group < keys.size(); group++) {
			SpotContent content = null;
			int index = 0;
			// Group g's candidates are entries g*imageCount through g*imageCount+imageCount-1;
			// optJSONObject gives null past the end or for a non-object, and that counts as a
			// failure.
			for (; index < _imageCount && content == null; index++) {
				content = loadContent(ads.optJSONObject(group * _imageCount + index));
			}
			// The loop's increment runs once more after the hit, so index-1 is the shown
			// candidate: with candidate 0 failing and 1 loading, index ends at 2 and 1 is
			// delivered. When every candidate fails, content is null and no index is kept.
			deliver(keys.get(group), index - 1, content);
		}
	}

	private static SpotContent loadContent(JSONObject ad) {
		if (ad == null) {
			return null;
		}
		try {
			final byte[] bytes = fetch(ad.getString("image"));
			final Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// A body that does not decode as an image gives null, which moves on to the next
			// candidate.
			if (image == null) {
				return null;
			}
			final SpotContent content = new SpotContent();
			content.addImage(image, 1000);
			content.setKey(ad.getString("key"));
			content.setTitle(ad.optString("title"));
			return content;
		} catch (IOException | JSONException e) {
			Log.w("mrd", "Could not load an icon ad: " + e);
			return null;
		}
	}

	private void deliver(T key, int index, SpotContent content) {
		final IconHandler<T> handler;
		synchronized (this) {
			handler = _handlers.get(key);
			// Dropped when loading stopped or the icon left meanwhile.
			if (!_isStarted || handler == null) {
				return;
			}
			if (content != null) {
				// The entry is replaced on every load, so a failed reload removes what was shown
				// and taps on that group stop opening.
				_shown.put(key, new Shown(index, content));
			} else {
				_shown.remove(key);
			}
		}
		if (content != null) {
			handler.iconLoaderDidReceiveContent(this, key, content);
		} else {
			handler.iconLoaderDidFailToLoad(this, key);
		}
	}

	private static byte[] fetch(String url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[8192];
				for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
					out.write(buffer, 0, read);
				}
			}
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
