/*
 * Loads content for registered Spot objects and handles their taps. After startLoading, a shared
 * one-thread scheduler runs refresh_main every second. That method obtains an advertising id and a
 * session key shared by all loaders, retrying with capped backoff. Then, at most once per refresh
 * interval, it requests content for each spot's index and routes the results through
 * contentLoaded. A touch goes through processTouchSpot, which may show an expand dialog and start
 * image and ClickAgent requests. The click callbacks open the wrapped landing URL on the main
 * thread and replay any dialog tap deferred meanwhile. Background futures are kept in _activeTasks
 * so stopLoading can cancel them.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SpotLoader {
	public static final String VERSION = "2.0.0";
	/**
	 * Bounds in seconds for setRefreshInterval, both inclusive: 10 seconds up to 1200 seconds.
	 */
	public static final int REFRESH_INTERVAL_MIN = 10;
	public static final int REFRESH_INTERVAL_MAX = 20 * 60;

	/* package */static String _sessionKey;
	/* package */final String _mediaCode;
	/* package */final Context _appContext;
	/* package */static Boolean _shouldLimitAdTracking = null;
	/* package */static String _advertisingId = null;

	private final Activity _activity;
	private final Handler _appHandler;
	private final PowerManager _powerManager;
	private final KeyguardManager _keyguardManager;
	/**
	 * Highest slot in the shared index pool, giving 50 slots numbered 0 to 49.
	 */
	private static final int _MAX_INDEX = 49;

	private IdentityHashMap<Spot, _HandlerWithIndex> _handlersMap;
	/**
	 * Seconds between content requests; it also caps the retry delays in refresh_main.
	 */
	private int _refreshInterval = 30;
	/**
	 * Time of the last content request in epoch ms; 0 makes the next tick request at once.
	 */
	private long _lastRefreshed = 0;
	/**
	 * Volatile because the scheduler thread reads it while callers write it.
	 */
	private volatile boolean _isStarted = false;

	/**
	 * Each backoff pair holds the earliest time of the next attempt in ms and the failure count
	 * that sets the delay exponent.
	 */
	private long _nextRetryLoadSessionKey = 0;
	private int _numRetryLoadSessionKey = 0;
	private long _nextRetryLoadPlayServices = 0;
	private int _numRetryLoadPlayServices = 0;

	private long _lastTouched = 0;
	/* package */URLOpener _urlOpener = new URLOpenerImpl(this);
	private HashMap<String, String> _userAttributes;
	private Drawable _dialogBackgroundImage = null;
	private Drawable _dialogCloseButtonImage = null;
	/**
	 * Future of the running ClickAgent task. A touch sets it, and the click callbacks or
	 * stopLoading clear it; hasActiveTouchProcess reads it.
	 */
	private Future<?> _pendingClickResult = null;

	/* package */Dialog _activeDialog = null;
	/**
	 * Landing URL a dialog tap will use, taken from the spot's cached URL or filled by
	 * clickAgentDidReceiveLpUrl while the dialog is active.
	 */
	private String _activeDialogLpURL = null;
	/**
	 * Runnable of the in-flight dialog image load, kept so a dialog tap can cancel it through
	 * _activeTasks.
	 */
	private Runnable _activeDialogImageRunnable = null;
	private Spot _activeDialogTouchedSpot = null;
	private SpotContent _activeDialogSpotContent = null;

	private final static boolean[] _sharedIndexSpaces = new boolean[_MAX_INDEX + 1];
	/**
	 * A single worker runs every background task in turn. Its threads are daemons with numbered
	 * names, and the counter is guarded by the factory's lock.
	 */
	private static ScheduledExecutorService _sharedScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		long num = 0;
		public synchronized Thread newThread(final Runnable r) {
			num++;
			Thread th = new Thread(r, "mrd-task-thread-" + num);
			th.setDaemon(true);
			return th;
		}
	});

	/**
	 * Maps each submitted task, or its ClickAgent, to its future by identity so stopLoading can
	 * cancel them all; both callers and workers change it.
	 */
	private Map<Object, Future<?>> _activeTasks;

	/**
	 * Lock object and slot for a dialog tap that arrives while a click request is still pending.
	 */
	private SpotLoader.DialogClickPendingProcessHolder _dialogClickPendingProcess;

	/**
	 * Must run on a thread with a Looper, since new Handler() binds to that looper and all posted
	 * UI work later runs there. If the package lookup fails, the registration is skipped.
	 */
	public SpotLoader(String mediaCode, Activity appContext) {
		if (!SpotLoader.isValidMediaCode(mediaCode)) {
			throw new IllegalArgumentException("Incorrect mediaCode was given" + mediaCode);
		}
		if (appContext == null) {
			throw new IllegalArgumentException("Null appContext was given");
		}
		_activity = appContext;
		_mediaCode = mediaCode;
		_appHandler = new Handler();
		_appContext = appContext.getApplicationContext();
		_powerManager = (PowerManager) _appContext.getSystemService(Context.POWER_SERVICE);
		_keyguardManager = (KeyguardManager) _appContext.getSystemService(Context.KEYGUARD_SERVICE);
		try {
			PackageInfo pinfo = _appContext.getPackageManager().getPackageInfo(_appContext.getPackageName(), 0);
			HttpAgent.registerPackageInfo(pinfo);
		} catch (PackageManager.NameNotFoundException e) {
		}
		_handlersMap = new IdentityHashMap<Spot, _HandlerWithIndex>(5);
		_activeTasks = Collections.synchronizedMap(new IdentityHashMap<Object, Future<?>>());
		_dialogClickPendingProcess = new DialogClickPendingProcessHolder();
	}

	/**
	 * Claims the lowest free slot, or returns -1 when all 50 are taken. It is static synchronized,
	 * so two loaders on different threads can't take the same slot.
	 */
	private static synchronized int _findAndHoldFreeIndex() {
		for (int i = 0; i <= _MAX_INDEX; i++) {
			if (!_sharedIndexSpaces[i]) {
				_sharedIndexSpaces[i] = true;
				return i;
			}
		}
		return -1;
	}

	private static synchronized void _releaseIndex(int i) {
		_sharedIndexSpaces[i] = false;
	}

	/**
	 * Accepts 2 to 63 characters drawn only from letters, digits, underscore, hyphen and dot: "ab"
	 * and "a.b-1" pass, while "a", "a b" and null fail.
	 */
	public static boolean isValidMediaCode(String mediaCode) {
		if (mediaCode == null || mediaCode.length() < 2 || mediaCode.length() > 63
				|| !mediaCode.matches("^[a-zA-Z0-9_\\-\\.]+$")) {
			return false;
		}
		return true;
	}

	public static String optoutInformationUrl() {
		return "http://public.adnetwork.example/optout/";
	}

	/**
	 * Returns false if this same object is already registered; the match is by identity, not
	 * equals. When the pool is full, a collection runs so finalize of unreachable loaders can free
	 * slots, and the method throws if the pool is still full. Registering the first spot calls
	 * refresh, so the next tick requests at once.
	 */
	synchronized boolean putSpot(Spot l) {
		_HandlerWithIndex li = _handlersMap.get(l);
		if (li != null) {
			return false;
		}

		int idx = _findAndHoldFreeIndex();
		if (idx < 0) {
			System.gc();
			idx = _findAndHoldFreeIndex();
			if (idx < 0) {
				throw new RuntimeException("IconLoader(s) have too many handler. please remove at first.");
			}
		}

		_HandlerWithIndex lx = new _HandlerWithIndex(l, idx);
		_handlersMap.put(l, lx);

		if (_handlersMap.size() == 1) {
			refresh();
		}
		return true;
	}

	/**
	 * Frees the spot's slot and returns it, or null if it wasn't registered. Results still in
	 * flight for that index match no handler in contentLoaded and are dropped.
	 */
	synchronized Spot removeSpot(Spot l) {
		_HandlerWithIndex lx = _handlersMap.remove(l);
		if (lx != null) {
			_releaseIndex(lx.getIndex());
			return lx.handler;
		}
		return null;
	}

	public void setRefreshInterval(int seconds) {
		if (seconds < REFRESH_INTERVAL_MIN || seconds > REFRESH_INTERVAL_MAX) {
			throw new IllegalArgumentException("Refresh interval must be in range (REFRESH_INTERVAL_MIN to MAX)");
		}
		_refreshInterval = seconds;
	}

	public void setUserAttributes(HashMap<String, String> userAttributes) {
		if (userAttributes == null) {
			_userAttributes = null;
		} else {
			// Stores a copy so later changes to the caller's map don't show here; the getter hands
			// out this copy itself.
			_userAttributes = new HashMap<String, String>(userAttributes);
		}
	}

	public HashMap<String, String> getUserAttributes() {
		return _userAttributes;
	}

	/** process when touched an Spot */
	private boolean ensureHandleClickForSpot(Spot l) {
		return willHandleTapOnSpot(l);
	}

	/**
	 * Runs under this loader's monitor. afterProcess runs at once on each early exit: not started,
	 * within 1000 ms of the last handled touch (a touch at 5800 after one at 5000 is dropped), a
	 * click pending, a declining hook, or no content. Otherwise it passes to the ClickAgent, or
	 * runs once a cached landing URL is reused.
	 */
	synchronized void processTouchSpot(Runnable afterProcess, final Spot touchedSpot) {
		Dialog dialog = null;

		long now = System.currentTimeMillis();
		if (!_isStarted || _lastTouched + 1000 > now) {
			if (afterProcess != null) {
				afterProcess.run();
			}
			return;
		}

		// 他のクリック処理で中断中(処理が中断でないならこっち)
		if (hasActiveTouchProcess()) {
			if (afterProcess != null) {
				afterProcess.run();
			}
			return;
		}

		// ハンドリング不要のViewだと判定
		if (!ensureHandleClickForSpot(touchedSpot)) {
			if (afterProcess != null) {
				afterProcess.run();
			}
			return;
		}

		// Recorded only after the hook accepts, so declined taps don't start the 1000 ms quiet
		// period.
		_lastTouched = now;
		// 以下はクリック処理の続き

		final _HandlerWithIndex handlerIdx = _handlersMap.get(touchedSpot);
		if (handlerIdx == null) {
			throw new IllegalArgumentException("Handler for the given spot is not set.");
		}

		if (handlerIdx._content == null) {
			if (afterProcess != null) {
				afterProcess.run();
			}
			return;
		}

		// ダイアログ表示・クリックまでの処理に移行開始

		// ダイアログ生成
		if (handlerIdx._content.getExpandURL() != null) {
			dialog = new AdDialogBuilder().createDialog(this, handlerIdx._content);
			dialogDidCreated(dialog, touchedSpot);
			_activeDialog = dialog;
			_activeDialogLpURL = null;
			_activeDialogTouchedSpot = touchedSpot;
			_activeDialogSpotContent = handlerIdx._content;

			dialog.show();
			dialogDidShow(dialog, touchedSpot);
		}

		// ダイアログ画像のロードを開始する
		final SpotLoader.DialogImageLoader dimgLoader = new SpotLoader.DialogImageLoader();
		// The image is fetched only when not cached. The loader keeps the current-phase index and
		// content so its result stays tied to the content it started for.
		if (handlerIdx._dialogImageContent == null && handlerIdx._content.getExpandURL() != null) {
			dimgLoader.imageURL_ = handlerIdx._content.getExpandURL();
			dimgLoader._index = handlerIdx.getIndexCurrentPhase();
			dimgLoader._contentBeforeWaitingDialogImageResponse = handlerIdx._content;
			dimgLoader._handlex = handlerIdx;
			dimgLoader._targetDialog = dialog;

			dimgLoader.startSending();
		}

		if (handlerIdx._lpURL == null) {
			final ClickAgent clickAgent = new ClickAgent();
			clickAgent._parent = this;
			clickAgent._index = handlerIdx.getIndexCurrentPhase();
			clickAgent._onEndAction = afterProcess;
			clickAgent._contentBeforeWaitingClickResponse = handlerIdx._content;
			clickAgent._handlex = handlerIdx;
			clickAgent._spot = touchedSpot;
			final Runnable task = new Runnable() {
				public void run() {
					// wait until the caller has registered the pending future
					synchronized (this) {
					}
					clickAgent.startSending();
				}
			};

			synchronized (task) {
				Future<?> future = _sharedScheduler.submit(task);
				_activeTasks.put(clickAgent, future);
				_pendingClickResult = future;
			}
		} else {
			_activeDialogLpURL = handlerIdx._lpURL;
			if (afterProcess != null) {
				afterProcess.run();
			}
		}

		if (handlerIdx._content.getExpandURL() != null) {
			// An uncached image is awaited on the scheduler. A cached one is delivered through the
			// main handler, after this call returns.
			if (handlerIdx._dialogImageContent == null) {
				final Runnable dimgTask = new Runnable() {
					public void run() {
						DialogImageContent result = dimgLoader.getResult();
						// A dialog tap or stopLoading that cancelled the load drops its result.
						if (!Thread.currentThread().isInterrupted()) {
							dialogImageLoaded(result, dimgLoader);
						}
						subtaskStarted(this);
					}
				};

				Future<?> future = _sharedScheduler.submit(dimgTask);
				_activeTasks.put(dimgTask, future);
				_activeDialogImageRunnable = dimgTask;
			} else {
				final DialogImageContent content = handlerIdx._dialogImageContent;
				_appHandler.post(new Runnable() {
					public void run() {
						_activeDialogImageRunnable = null;
						dialogImageLoaded(content, null);
					}
				});
			}
		}
	}

	/**
	 * Cancels a running dialog-image load with interruption, so its task skips delivery. While a
	 * ClickAgent is pending, the tap is stored and replayed by the click callbacks once the URL
	 * arrives or fails; otherwise it proceeds at once.
	 */
	void processTouchDialog(Spot l) {
		if (!_isStarted) return;

		Runnable imageRunnable = _activeDialogImageRunnable;
		if (imageRunnable != null) {
			Future<?> future = _activeTasks.remove(imageRunnable);
			if (future != null) {
				future.cancel(true);
			}
			_activeDialogImageRunnable = null;
		}

		// Checking and storing under this lock pairs with the callbacks clearing and running under
		// the same lock, so a tap can't slip between a result arriving and the slot being read.
		synchronized (_dialogClickPendingProcess) {
			// 現在ClickAgentの処理中
			if (_pendingClickResult != null) {
				_dialogClickPendingProcess._pendingProcess = new Runnable() {
					public void run() {
						processTouchDialogAfterResult(_parameterSpot);
					}

					Spot _parameterSpot;

					Runnable init(Spot s) {
						_parameterSpot = s;
						return this;
					}
				}.init(l);
				return;
			}
		}

		processTouchDialogAfterResult(l);
	}

	/**
	 * Runs on the tapping thread, or on the click callback's thread when replayed. With a landing
	 * URL it sends a DialogClickAgent on the scheduler; without one it reports failure to the
	 * listener. It stops if the dialog closed or loading stopped meanwhile.
	 */
	void processTouchDialogAfterResult(Spot l) {
		if(_activeDialog == null || !_isStarted) return;

		if (_activeDialogLpURL != null) {
			final DialogClickAgent dialogClickAgent = new DialogClickAgent();
			dialogClickAgent._parent = this;
			dialogClickAgent._lpURL = _activeDialogLpURL;
			dialogClickAgent._spot = l;
			dialogClickAgent._content = _activeDialogSpotContent;

			final Runnable task = new Runnable() {
				public void run() {
					dialogClickAgent.startSending();
				}
			};

			_sharedScheduler.submit(task);
		}
		else {
			if(_dialogClikentListener != null){
				_dialogClikentListener.didFailToLoad();
			}
		}
		return;
	}

	public boolean hasActiveTouchProcess() {
		boolean b;
		// True only while the stored future exists and has neither finished nor been cancelled.
		b = _pendingClickResult != null && !_pendingClickResult.isCancelled() && !_pendingClickResult.isDone();
		return b;
	}

	public void setURLOpener(URLOpener uropener) {
		if (uropener == null) {
			throw new IllegalArgumentException("Opener cannot be null");
		}
		_urlOpener = uropener;
	}

	public URLOpener getURLOpener() {
		return _urlOpener;
	}

	public void setDialogBackgroundImage(Drawable backgroundImg) {
		_dialogBackgroundImage = backgroundImg;
	}

	public Drawable getDialogBackgroundImage() {
		return _dialogBackgroundImage;
	}

	public void setDialogCloseButtonImage(Drawable closeButtonImg) {
		_dialogCloseButtonImage = closeButtonImg;
	}

	public Drawable getDialogCloseButtonImage() {
		return _dialogCloseButtonImage;
	}

	/**
	 * Starts one repeating task that calls refresh_main 100 ms after start and then 1000 ms after
	 * each run ends; that run decides whether a request is due.
	 */
	public synchronized boolean startLoading() {
		if (_isStarted) {
			Log.v("mrd", "Already loading is started.");
			return false;
		}

		_isStarted = true;
		final Runnable task = new Runnable() {
			public void run() {
				refresh_main();
			}

			Object me;

			Runnable init(Object me_) {
				me = me_;
				return this;
			}
		}.init(this);
		ScheduledFuture<?> future = _sharedScheduler.scheduleWithFixedDelay(task, 100, 1000, TimeUnit.MILLISECONDS);
		_activeTasks.put(task, future);
		return true;
	}

	/**
	 * Clears the pending click and the deferred tap, cancels every tracked future with
	 * interruption, and zeroes the timers so a later start requests at once. Then it tells each
	 * spot to clear its content.
	 */
	public synchronized boolean stopLoading() {
		if (!_isStarted) {
			Log.v("mrd", "Loading is stopped.");
			return false;
		}

		_isStarted = false;

		synchronized (_dialogClickPendingProcess) {
			_pendingClickResult = null;
			_dialogClickPendingProcess._pendingProcess = null;
		}

		// Keys are copied first so removing entries doesn't disturb iteration over the
		// synchronized map.
		Object[] tasks = _activeTasks.keySet().toArray();
		for (Object t : tasks) {
			Future<?> f = _activeTasks.remove(t);
			if (f != null)
				f.cancel(true);
		}
		this._activeDialogImageRunnable = null;

		_lastRefreshed = 0;
		_lastTouched = 0;
		clearContentAll(false);
		return true;
	}

	/**
	 * Zeroing _lastRefreshed lets the interval check in refresh_main pass on the next tick.
	 */
	public synchronized void refresh() {
		if (!_isStarted) return;
		_lastRefreshed = 0;
	}

	protected Activity getActivity() {
		return _activity;
	}

	protected Spot getActiveDialogTouchedSpot() {
		return _activeDialogTouchedSpot;
	}

	/**
	 * With no listener, or when the listener throws, the answer is true; willOpenURL and
	 * willOpenURLAfterOpenDialog follow the same rule.
	 */
	protected boolean willHandleTapOnSpot(Spot l) {
		if (_willHandleTapOnSpotListener != null) {
			try {
				return _willHandleTapOnSpotListener.willHandleTapOnSpot(l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	protected boolean willOpenURL(String url, Spot l) {
		if (_willOpenURLListener != null) {
			try {
				return _willOpenURLListener.willOpenURL(url, l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	protected boolean willOpenURLAfterOpenDialog(String url, Spot l) {
		if (_willOpenURLAfterOpenDialogListener != null) {
			try {
				return _willOpenURLAfterOpenDialogListener.willOpenURLAfterOpenDialog(url, l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	protected void dialogDidCreated(Dialog dialog, Spot l) {
		if (_dialogDidCreatedListener != null) {
			try {
				_dialogDidCreatedListener.dialogDidCreated(dialog, l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void dialogDidShow(Dialog dialog, Spot l) {
		if (_dialogDidShowListener != null) {
			try {
				_dialogDidShowListener.dialogDidShow(dialog, l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The listener is only told; the tap always continues to processTouchDialog.
	 */
	protected void dialogImageWasClicked(Dialog dialog, View dialogImageView, Spot l) {
		if (_willHandleDialogClickedListener != null) {
			try {
				_willHandleDialogClickedListener.willHandleDialogClicked(dialog, l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		processTouchDialog(l);
	}

	/**
	 * Clears dialog state before dismissing, so a late click result no longer stores a landing URL
	 * for it.
	 */
	protected void dialogCloseButtonWasClicked(Dialog dialog, View dialogCloseImageView, Spot l) {
		if (_willHandleDialogCloseButtonClickedListener != null) {
			try {
				_willHandleDialogCloseButtonClickedListener.willHandleDialogCloseButtonClicked(dialog, l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_activeDialog = null;
		_activeDialogLpURL = null;
		dialog.dismiss();
	}

	public void closeDialog() {
		Dialog dialog = _activeDialog;
		if (dialog == null) return;
		if (!dialog.isShowing()) return;

		_activeDialog = null;
		_activeDialogLpURL = null;
		dialog.dismiss();
	}

	protected void openOptoutInfoPage() {
		// Skipped while a click request is pending; the opener runs on the handler's thread.
		if (hasActiveTouchProcess()) return;

		final String url = optoutInformationUrl();
		final Runnable proc = new Runnable() {
			public void run() {
				_urlOpener.openURL(url);
			}
		};
		_appHandler.post(proc);
	}

	/**
	 * Runs on the scheduler thread and blocks it while loading. The stages run in order:
	 * advertising id, shared session key, then the interval, screen and dialog gates, then the
	 * request. A failure retries after (1 << failures) seconds, capped at the interval. With 30 s
	 * the delays are 1, 2, 4, 8, 16, then 30 s.
	 */
	final void refresh_main() {
		if (Config.LOG_LEVEL_ > 2) Log.v("mrd", "refresh_main: " + this);

		// if not have session key, retrieve it.
		if (_sessionKey == null) {
			// check for google play services availability
			if (_shouldLimitAdTracking == null && _numRetryLoadPlayServices <= 4 && AdvertisingIdLoader.initPlayServicesEnabled(_appContext)) {
				long now = System.currentTimeMillis();
				if (_nextRetryLoadPlayServices > now) {
					if (Config.LOG_LEVEL_ > 0)
						Log.v("mrd", "skipped:(_nextRetryLoadPlayServices:" + _nextRetryLoadPlayServices);
					return;
				}

				// load the advertising id via google play services
				AdvertisingIdLoader adidLoader = new AdvertisingIdLoader(_appContext);
				// The loader runs on its own thread and is awaited for at most 10 s. A thread
				// still alive after that is interrupted, and its answer is read as it stands.
				Thread adThread = new Thread(adidLoader);
				adThread.start();
				try {
					adThread.join(10000);
				} catch (InterruptedException e) {
					adThread.interrupt();

					// An interrupt of the waiting thread, as from stopLoading's cancel, counts as
					// a failed attempt.
					long ms = (1 << _numRetryLoadPlayServices) * 1000L;
					if (ms > _refreshInterval * 1000) ms = _refreshInterval * 1000;
					_nextRetryLoadPlayServices = now + ms;
					_numRetryLoadPlayServices++;
					return;
				}
				if (adThread.isAlive()) {
					adThread.interrupt();
				}

				Boolean shouldLimit = adidLoader.shouldLimitAdTracking();
				// A null answer counts as a failure. Once five attempts fail, the count exceeds 4
				// and later ticks skip this stage.
				if (shouldLimit == null) {
					long ms = (1 << _numRetryLoadPlayServices) * 1000L;
					if (ms > _refreshInterval * 1000) ms = _refreshInterval * 1000;
					_nextRetryLoadPlayServices = now + ms;
					_numRetryLoadPlayServices++;
					return;
				}

				_shouldLimitAdTracking = shouldLimit;
				_advertisingId = adidLoader.getAdvertisingId();
			}

			long now = System.currentTimeMillis();
			// 前回のロード失敗から指定時間過ぎていない場合、何もしない
			if (_nextRetryLoadSessionKey > now) {
				if (Config.LOG_LEVEL_ > 0)
					Log.v("mrd", "skipped:(_nextRetryLoadSessionKey:" + _nextRetryLoadSessionKey);
				return;
			}

			// セッションキー取得
			final SpotLoader.SessKeyLoader loader = new SpotLoader.SessKeyLoader();
			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "start loading session key");
			loader.startSending();

			String skey = loader.getResult();
			if (skey == null) {
				// The shift is capped at 30 so it can't overflow. From the fifth consecutive
				// failure on (count above 3), each failure also tells every spot it failed to
				// load.
				long ms = (1L << Math.min(_numRetryLoadSessionKey, 30)) * 1000L;
				if (ms > _refreshInterval * 1000) ms = _refreshInterval * 1000;
				_nextRetryLoadSessionKey = now + ms;

				// セッションキーロードの最大失敗回数に達したらFailedToLoad扱い
				if (_numRetryLoadSessionKey > 3) {
					this.failedToLoadAll();
				}
				_numRetryLoadSessionKey++;
				return;
			} else {
				// Stored in a static, so other loaders skip this stage once any one succeeds.
				_sessionKey = skey;
			}
		}

		// Waits out the interval: with _lastRefreshed at 100000 and a 30 s interval, requests
		// resume once now reaches 130000.
		long now = System.currentTimeMillis();
		// check if interval from last load was bigger than set
		if (_lastRefreshed + _refreshInterval * 1000 > now) {
			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "skipped:(lastRefreshed:" + _lastRefreshed + ", interval:" + _refreshInterval + "000, now:" + now);
			return;
		}

		// 画面オフの時はロードしない
		if (!_isAppScreenOpen()) {
			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "skipped. Screen is locked");
			return;
		}

		// すでにDialog表示中の時はロードしない
		Dialog dialog = _activeDialog;
		if (dialog != null && dialog.isShowing()) {
			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "skipped. Dialog is Showing");
			return;
		}

		// Set before the request, so a failed or empty request also waits a full interval.
		_lastRefreshed = now;
		if (Config.LOG_LEVEL_ > 0)
			Log.v("mrd", "sess key:" + (_sessionKey != null ? "(set)" : "null"));

		// get handler indices from map
		int[] idxs = this.getHandlerIndices();
		if (idxs == null || idxs.length == 0) {
			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "skipped. empty handlerIndices");
			return;
		}

		try {
			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "indices:" + Arrays.toString(idxs));

			// 指定HandlerのIndexをもとに、APIからコンテンツをロード(個別にHandlerに通知)
			BannerListLoader bLordr = new BannerListLoader(idxs, _mediaCode);
			bLordr._parent = this;
			bLordr.startSending();

			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "send started: loader=" + this);

			// Blocks until the list request ends; null means it failed, and the tick ends without
			// notifying spots.
			SpotContentStub[] stubs = bLordr.getResult();
			// APIリクエストのエラーの場合stubsはnull
			if (Config.LOG_LEVEL_ > 0)
				Log.v("mrd", "stubs:" + Arrays.toString(stubs));
			if (stubs == null) {
				return;
			}
			// Each stub loads in its own scheduler task. The task routes the result by the stub's
			// index through contentLoaded, then removes its own entry.
			for (int i = 0; i < stubs.length; i++) {
				if (stubs[i] == null) continue;

				final SpotContentStub resultStub_ = stubs[i];
				final Runnable task = new Runnable() {
					public void run() {
						SpotContent result = resultStub_.loadContent(_sessionKey);
						SpotLoader.this.contentLoaded(resultStub_.getResultIndex(), result);
						subtaskStarted(this);
					}

					SpotContentStub resultStub_;

					Runnable init(SpotContentStub stub_) {
						resultStub_ = stub_;
						return this;
					}
				}.init(resultStub_);
				Future<?> future = _sharedScheduler.submit(task);
				_activeTasks.put(task, future);
			}
		} catch (Exception ex) {
			if (Config.LOG_LEVEL_ > 0) {
				Log.w("mrd", "Exception:" + ex);
				ex.printStackTrace();
			}
			// Any exception while requesting tells every spot it failed to load.
			failedToLoadAll();
		}

	}

	/**
	 * Loads only when the screen is on and not behind the keyguard.
	 */
	private boolean _isAppScreenOpen() {
		return _powerManager.isScreenOn() && !_keyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Returns each registered spot's next-phase index in the identity map's iteration order, or an
	 * empty array with no spots.
	 */
	protected synchronized int[] getHandlerIndices() {
		int[] idxs = new int[_handlersMap.size()];
		Iterator<_HandlerWithIndex> iter = _handlersMap.values().iterator();
		for (int i = 0; iter.hasNext(); i++) {
			_HandlerWithIndex hi = iter.next();
			idxs[i] = hi.getIndexNextPhase();
		}
		return idxs;
	}

	/** Called from the content loading task when a content has been loaded. */
	protected void contentLoaded(int resultStubIdx, SpotContent loadedContent) {
		// The handler whose next-phase index equals the result's is updated under the monitor. Its
		// phase switches and its cached landing URL and dialog image are dropped, so later touches
		// fetch them anew. The spot is then notified outside the lock; null content means failure,
		// and an unmatched result is dropped.
		if (Config.LOG_LEVEL_ > 0) Log.i("mrd", "Content loaded for idx:" + resultStubIdx + ", content:" + loadedContent);
		Spot handler = null;

		// resultIndexと一致するIndexを持つハンドラを検索
		synchronized (this) {
			Iterator<_HandlerWithIndex> iter = _handlersMap.values().iterator();
			while (iter.hasNext()) {
				_HandlerWithIndex hi = iter.next();
				if (hi.getIndexNextPhase() == resultStubIdx) {
					handler = hi.handler;
					hi.switchPhase();
					hi.setContent(loadedContent);
					hi._lpURL = null;
					hi._dialogImageContent = null;
					break;
				}
			}
		}

		// 検索に成功したなら、そのハンドラに通知
		if (handler != null) {
			try {
				if (loadedContent != null) {
					handler.spotLoaderDidReceiveContent(this, loadedContent);
				} else {
					handler.spotLoaderDidFailToLoad(this);
				}
			} catch (Exception e) {
				Log.w("mrd", "Exception occured during process handler:");
				Log.w("mrd", "" + e);
				Log.w("mrd", "" + Arrays.toString(e.getStackTrace()));
			}
		}
	}

	protected void failedToLoadAll() {
		if (Config.LOG_LEVEL_ > 0) Log.i("mrd", "Failed to load content all");
		clearContentAll(true);
	}

	/**
	 * Copies the map under the lock and calls spots outside it, so a callback that calls
	 * removeSpot neither alters the map being iterated nor holds this loader's monitor. A throwing
	 * spot is logged, and the rest still run.
	 */
	protected void clearContentAll(final boolean failed) {
		IdentityHashMap<Spot, _HandlerWithIndex> copy;
		synchronized (SpotLoader.this) {
			copy = new IdentityHashMap<Spot, _HandlerWithIndex>(_handlersMap);
		}

		for (final _HandlerWithIndex hi : copy.values()) {
			try {
				if (failed) {
					hi.handler.spotLoaderDidFailToLoad(SpotLoader.this);
				} else {
					hi.handler.spotLoaderClearContent(SpotLoader.this);
				}
			} catch (Exception e) {
				Log.w("mrd", "Exception occured during process handler:");
				Log.w("mrd", "" + Arrays.toString(e.getStackTrace()));
			}
		}
	}

	void setDialogClickAgentResultListenr(DialogClickAgentResultListener dialogDidFailToLoadListener) {
		_dialogClikentListener = dialogDidFailToLoadListener;
	}

	void setDialogImageLoaderResultListener(DialogImageLoaderResultListener listener) {
		_dialogImgLoaderListener = listener;
	}

	private SpotLoader.WillHandleTapOnSpotListener _willHandleTapOnSpotListener;

	public void setWillHandleTapOnSpotListener(SpotLoader.WillHandleTapOnSpotListener listener) {
		_willHandleTapOnSpotListener = listener;
	}

	private SpotLoader.WillOpenURLListener _willOpenURLListener;

	public void setWillOpenURLListener(SpotLoader.WillOpenURLListener listenr) {
		_willOpenURLListener = listenr;
	}

	private SpotLoader.WillOpenURLAfterOpenDialogListener _willOpenURLAfterOpenDialogListener;

	public void setWillOpenURLAfterOpenDialogListener(SpotLoader.WillOpenURLAfterOpenDialogListener listenr) {
		_willOpenURLAfterOpenDialogListener = listenr;
	}

	private SpotLoader.DialogDidCreatedListener _dialogDidCreatedListener;

	public void setDialogDidCreatedListener(SpotLoader.DialogDidCreatedListener listener) {
		_dialogDidCreatedListener = listener;
	}

	private SpotLoader.DialogDidShowListener _dialogDidShowListener;

	public void setDialogDidShowListener(SpotLoader.DialogDidShowListener listener) {
		_dialogDidShowListener = listener;
	}

	private SpotLoader.WillHandleDialogClickedListener _willHandleDialogClickedListener;

	public void setWillHandleDialogClickedListener(SpotLoader.WillHandleDialogClickedListener listener) {
		_willHandleDialogClickedListener = listener;
	}

	private SpotLoader.WillHandleDialogCloseButtonClickedListener _willHandleDialogCloseButtonClickedListener;

	public void setWillHandleDialogCloseButtonClickedListener(SpotLoader.WillHandleDialogCloseButtonClickedListener listener) {
		_willHandleDialogCloseButtonClickedListener = listener;
	}

	private DialogClickAgentResultListener _dialogClikentListener;
	/* package */DialogImageLoaderResultListener _dialogImgLoaderListener;

	/**
	 * The main thread opens the wrapped jump URL, then the raw URL, each behind its own hook, then
	 * runs afterProcess. Under the holder's lock, the raw URL is kept for a still-active dialog,
	 * the pending click is cleared, and a deferred dialog tap runs on this thread.
	 */
	final void clickAgentDidReceiveLpUrl(String url_, final ClickAgent agent_) {
		final String url = wrapLpURL(url_);

		if (Config.LOG_LEVEL_ > 0) Log.v("mrd", "interURL: " + url);

		final Runnable onEndTasktmp = agent_._onEndAction;
		final String urll = url_;

		final Runnable doOpenURL = new Runnable() {
			public void run() {
				if (willOpenURL(url, agent_._spot)) {
					_urlOpener.openURL(url);
				}

				if (urll != null) {
					if (willOpenURLAfterOpenDialog(urll, agent_._spot)) {
						_urlOpener.openURL(urll);
					}
				}

				if (onEndTasktmp != null) {
					onEndTasktmp.run();
				}
			}
		};
		_appHandler.post(doOpenURL);

		synchronized (_dialogClickPendingProcess) {
			if (this._activeDialog != null) {
				this._activeDialogLpURL = urll;
			}

			_pendingClickResult = null;

			// ペンディング実行
			if (_dialogClickPendingProcess._pendingProcess != null) {
				_dialogClickPendingProcess._pendingProcess.run();
				_dialogClickPendingProcess._pendingProcess = null;
			}
		}
	}

	/**
	 * afterProcess is posted to the main thread and the dialog loses its landing URL, so a
	 * replayed dialog tap reports failure.
	 */
	final void clickAgentDidFailToReceiveLpUrl(ClickAgent agent_) {
		if (agent_._onEndAction != null) {
			_appHandler.post(agent_._onEndAction);
		}

		synchronized (_dialogClickPendingProcess) {
			_activeDialogLpURL = null;
			_pendingClickResult = null;

			// ペンディング実行
			if (_dialogClickPendingProcess._pendingProcess != null) {
				_dialogClickPendingProcess._pendingProcess.run();
				_dialogClickPendingProcess._pendingProcess = null;
			}
		}

	}

	/**
	 * The listener is told on the calling thread. Opening runs on the main thread, wrapped URL
	 * first and then the raw URL, for the spot the agent carried.
	 */
	final void dialogClickAgentDidReceiveResult(String lpUrl, final DialogClickAgent dialogClickAgent) {
		final String dialogUrl = wrapLpURL(lpUrl);

		if (SpotLoader.this._dialogClikentListener != null) {
			SpotLoader.this._dialogClikentListener.didReceiveResult();
		}

		_appHandler.post(new Runnable() {
			public void run() {
				if (SpotLoader.this.willOpenURL(dialogUrl, _parameterDialogTouchedSpot)) {
					_urlOpener.openURL(dialogUrl);
				}

				if (_parameterLpUrl != null && SpotLoader.this.willOpenURLAfterOpenDialog(_parameterLpUrl, _parameterDialogTouchedSpot)) {
					_urlOpener.openURL(_parameterLpUrl);
				}
			}

			String _parameterLpUrl;
			DialogClickAgent _paramClickAgent;
			Spot _parameterDialogTouchedSpot;

			public Runnable init(String lpUrl, DialogClickAgent clickAgent) {
				_parameterLpUrl = lpUrl;
				_paramClickAgent = clickAgent;
				_parameterDialogTouchedSpot = clickAgent._spot;
				return this;
			}

		}.init(lpUrl, dialogClickAgent));
	}

	/**
	 * Delivers on the main thread even when already there, and clears the in-flight reference at
	 * once so a later dialog tap has nothing to cancel.
	 */
	final void dialogImageLoaded(final DialogImageContent dContent, final SpotLoader.DialogImageLoader dimgLoader_) {
		_appHandler.post(new Runnable() {
			public void run() {
				if (SpotLoader.this._dialogImgLoaderListener != null) {
					SpotLoader.this._dialogImgLoaderListener.didReceiveResult(dContent);
				}
			}

		});
		_activeDialogImageRunnable = null;
	}

	/**
	 * With media code "m1" and url "a b", the result is the base URL followed by
	 * "m1/jump.cgi?url=a%20b&bt=g&ucd=" and the session key. Uri.encode escapes the whole URL so
	 * it stays one query value.
	 */
	private String wrapLpURL(String url_) {
		String urlEnc = Uri.encode(url_);
		String url = new StringBuilder(String.valueOf(HttpAgent.baseURL())).append(_mediaCode).append("/jump.cgi?url=").append(urlEnc).append("&bt=g&ucd=").append(SpotLoader._sessionKey).toString();
		return url;
	}

	/**
	 * Removes a finished task's entry, so _activeTasks holds only work stopLoading may still
	 * cancel.
	 */
	final void subtaskStarted(Runnable subtask) {
		_activeTasks.remove(subtask);
	}

	// finalize をオーバーライドして、解放する
	@Override
	protected void finalize() throws Throwable {
		// Returns this loader's slots to the shared pool when it is collected, which putSpot's
		// System.gc call relies on to free space.
		for (_HandlerWithIndex hi : this._handlersMap.values()) {
			_releaseIndex(hi.getIndex());
		}
		super.finalize();
	}

}
