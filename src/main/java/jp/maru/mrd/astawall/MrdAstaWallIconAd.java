package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconHandler;
import jp.maru.mrd.IconLoader;
import jp.maru.mrd.IconLoader.URLOpener;

/**
 * Binds LinearLayout icon views to an IconLoader. A view's position in mIconLayouts equals the
 * group number it was registered under.
 */
public class MrdAstaWallIconAd implements IconHandler<Integer> {

	protected static final String LOG_TAG_ = "jp.maru.mrd.astawall";

	Context mContext;
	String mMediaCode;
	private int mIconCount;
	IconLoader<Integer> mIconLoader;
	ArrayList<LinearLayout> mIconLayouts;
	private WeakReference<Activity> mActRef;
	private Runnable mLoadedCallback;

	int refreshInterval;

	public MrdAstaWallIconAd(final Activity act, final Context ctx, final String mediaCode, final int refreshInterval) {
		// Every later use dereferences mActRef.get() directly, so these methods need the activity
		// to still exist.
		mActRef = new WeakReference<Activity>(act);
		mContext = ctx;
		mMediaCode = mediaCode;
		this.refreshInterval = refreshInterval;
	}

	public void setLoadedCallback(final Runnable loadedCallback) {
		mLoadedCallback = loadedCallback;
	}

	/**
	 * Create a IconLoader on the UI thread.
	 */
	public void setupIconLoader() {
		mIconCount = 0;
		mIconLoader = null;
		// Called on the UI thread, runOnUiThread runs at once, so the loader exists before the
		// following addIcon calls. From another thread, addIcon may still see null and drop the
		// view.
		mActRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// UIthread processor.
					mIconLoader = new IconLoader<Integer>(mActRef.get(), 3 /* imageCount */, mMediaCode, refreshInterval);
				}
			});
	}

	public void openOptoutInfoPage() {
		// Does nothing before the loader exists or while hasActiveTouchProcess() reports true.
		if (mIconLoader == null || mIconLoader.hasActiveTouchProcess()) {
			return;
		}

		try {
			// Found by reflection and invoked with null as a static method. An IconLoader lacking
			// it only logs and opens nothing.
			final Method m = IconLoader.class.getMethod("optoutInformationUrl");
			final String optoutUrl = (String) m.invoke(null);
			final URLOpener opener = mIconLoader.getURLOpener();
			mActRef.get().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						opener.openOptoutInfoPage(optoutUrl, mActRef.get());
					}
				});

		} catch (final NoSuchMethodException e) {
			// Provides support for older version of the SDK .
			Log.e(
				LOG_TAG_,
				"*** Could not find optoutInformationUrl() method. " + "Asta android SDK v1.2.3 or later required!");
			// Do nothing.
		} catch (final IllegalAccessException e) {
			// Do nothing.
		} catch (final InvocationTargetException e) {
			// Do nothing.
		}
	}

	final void startAlphaAnime(final View v, final float sa, final long dur) {
		// Start and end alpha are equal, so the view holds alpha sa for dur ms and then reverts,
		// since fillAfter is false.
		final AlphaAnimation anime = new AlphaAnimation(sa, sa);
		anime.setDuration(dur);
		anime.setFillAfter(false);
		v.startAnimation(anime);
	}

	/**
	 * Adds an icon view. Only LinearLayout views are accepted; each one is registered with the IconLoader under the
	 * order in which it was added.
	 */
	public void addIcon(final View v) {
		if (mIconLoader != null && v != null && v instanceof LinearLayout) {

			final LinearLayout icon = (LinearLayout) v;
			// Captured per view, so each click targets this icon's group rather than the counter's
			// later value.
			final int groupNum = mIconCount;
			icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						int number = mIconLoader.getCurrentIndexForDelayGroup(groupNum);
						number++;
						final boolean handled = mIconLoader.handleTouchEventForDelayGroup(mActRef.get(), groupNum, number);
						if (handled) {
							// TouchAnime.
							startAlphaAnime(v, 1.0f, 50);
						}
					}
				});

			icon.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							startAlphaAnime(v, 0.40f, 0);
						} else {
							startAlphaAnime(v, 1.0f, 50);
						}
						// Returning false lets the click listener still receive the tap.
						return false;
					}
				});

			if (mIconLayouts == null) {
				mIconLayouts = new ArrayList<LinearLayout>();
			}
			mIconLayouts.add(icon);
			mIconLoader.putIconHandler(mIconCount, this);
			mIconCount++;
		}
	}

	/**
	 * Should finish the use of this AstaIconAd be called.
	 */
	public void release() {
		if (mIconLoader != null) {
			mIconLoader.stopLoading();
			final int imax = mIconCount;
			// Handlers were registered as 0 to mIconCount - 1 in addIcon, so this loop removes
			// each one.
			for (int i = 0; i < imax; i++) {
				mIconLoader.removeIconHandler(i);
			}
		}
		mIconLoader = null;
		mIconLayouts = null;
		mIconCount = 0;
		mLoadedCallback = null;
	}

	/**
	 * In the following situations please call :
	 * <ul>
	 * <li>After rotate or page transition the screen</li>
	 * <li>In the onResume when returning to the application</li>
	 * <li>When the application for a long time , in onResume when you come back to the application</li>
	 * </ul>
	 */
	public void start() {
		if (mIconLoader != null) {
			mIconLoader.startLoading();
		}
	}

	/**
	 * In the following situations please call :
	 * <ul>
	 * <li>After rotate or page transition the screen</li>
	 * <li>In the onPause when not running other activities application in the foreground</li>
	 * <li>When not in use for a long time , in onResume when you come back to the application</li>
	 * </ul>
	 */
	public void stop() {
		if (mIconLoader != null) {
			mIconLoader.stopLoading();
		}
	}

	@Override
	public void iconLoaderClearContent(final IconLoader<Integer> loader, final Integer group) {
	}

	@Override
	public void iconLoaderDidFailToLoad(final IconLoader<Integer> loader, final Integer group) {
	}

	@Override
	public void iconLoaderDidReceiveContent(final IconLoader<Integer> loader, final Integer group, final IconContent content) {
		mActRef.get().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Content can arrive after release(). The layouts are null then, and the
					// update is dropped.
					if (mIconLayouts == null) {
						return;
					}
					// The group number is also this icon's index in mIconLayouts.
					final LinearLayout layout = mIconLayouts.get(group);
					// Show the image in the first ImageView of the icon layout.
					for (int i = 0; i < layout.getChildCount(); i++) {
						final View child = layout.getChildAt(i);
						if (child instanceof ImageView) {
							((ImageView) child).setImageBitmap(content.getImage());
							break;
						}
					}
				}
			});

		// Cleared before running so it fires only once, on the first content received. It runs on
		// the caller's thread, not the UI thread.
		if (mLoadedCallback != null) {
			final Runnable r = mLoadedCallback;
			mLoadedCallback = null;
			r.run();
		}
	}

}
