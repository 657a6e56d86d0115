/*
 * Full-screen activity that shows a set of icon ads. onCreate picks a portrait or landscape layout
 * by name, paints the title bar, overlays a privacy mark on it, then builds the icon ad from the
 * "id" intent extra and binds it to the layout's icon views. Ad loading follows the lifecycle: it
 * starts in onResume, stops in onPause and is released in onDestroy. The back key and onClickClose
 * both finish the activity.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MrdAstaWallActivity extends Activity {

	private static final String LAYOUT_FILE_NAME_P = "mrd_asta_wall";
	private static final String LAYOUT_FILE_NAME_L = "mrd_asta_wall_l";
	private static final int TITLE_DEFAULT_COLOR_START = 0xff2FC7DB;
	private static final int TITLE_DEFAULT_COLOR_END = 0xff0F9BD9;
	private static final int MAX_ICON = 20;
	private MrdAstaWallIconAd iconAd;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove header title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final String layoutName = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LAYOUT_FILE_NAME_L : LAYOUT_FILE_NAME_P;
		// Layouts and ids are looked up by name at run time, and a missing name gives id 0.
		setContentView(getResources().getIdentifier(layoutName, "layout", getPackageName()));

		setupTitleBar();

		setupOptoutLink();

		final View content = findViewById(android.R.id.content);

		setupIconAd((ViewGroup) content);

	}

	protected void openOptoutInfoPage() {
		// Link into the privacy policy mark for opt-out ( opt -out ).
		if (iconAd != null) {
			iconAd.openOptoutInfoPage();
		}
	}

	public void onClickClose(final View v) {
		closeActivity();
	}

	private void closeActivity() {
		finish();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean consumed = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				closeActivity();
				consumed = true;
				break;
			default:
				consumed = super.onKeyDown(keyCode, event);
				break;
		}

		return consumed;
	}

	private void setupTitleBar() {
		final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
			TITLE_DEFAULT_COLOR_START, TITLE_DEFAULT_COLOR_END
		});

		findViewById(getResources().getIdentifier("mrd_asta_wall_title", "id", getPackageName())).setBackgroundDrawable(grad);

	}

	private void setupOptoutLink() {
		// The cast requires the title view in both layouts to be a FrameLayout; the mark goes into
		// a full-size RelativeLayout added to it.
		final FrameLayout title = (FrameLayout) findViewById(getResources().getIdentifier("mrd_asta_wall_title", "id", getPackageName()));
		final RelativeLayout content = new RelativeLayout(this);
		content.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		title.addView(content);

		final MrdAstaWallPrivacyMark mark = new MrdAstaWallPrivacyMark(this, null);
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		final int px70 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
		final int px40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px70, px40);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts the window width to dp, subtracts the mark's 70 dp width and converts back, so
		// the mark sits against the right edge; a 1080 px window at density 3 is 360 dp, giving a
		// 290 dp or 870 px left margin.
		final int pxMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics.widthPixels / metrics.density - 70, res.getDisplayMetrics()));
		params.setMargins(pxMargin, 0, 0, 0);

		mark.setLayoutParams(params);
		content.addView(mark);
	}

	final void stopLoarding() {
		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Stop loading animation of UI.
				}
			});
	}

	private void setupIconAd(final View view) {
		final String id = getIntent().getStringExtra("id");

		// Without an id extra no ad is created and iconAd stays null, so the lifecycle methods do
		// nothing.
		if (id != null) {
			// Asta wall.
			if (iconAd != null) {
				iconAd.release();
			}
			iconAd = new MrdAstaWallIconAd(this, view.getContext(), id, 60 * 60 /* 1 Hour */);
			// Called on the UI thread here, so runOnUiThread creates the loader at once; addIcon
			// ignores views while the loader is null, so this call must come before the loop.
			iconAd.setupIconLoader();
			iconAd.setLoadedCallback(new Runnable() {

					@Override
					public void run() {
						// When to remove an animation of loading UI.
						stopLoarding();
					}
				});

			// Views are looked up as mrd_asta_wall_icon1 to mrd_asta_wall_icon20, and absent ids
			// or views are skipped; the order of addition sets each icon's group number.
			for (int i = 0; i < MAX_ICON; i++) {
				final int resourcesId = getResources().getIdentifier("mrd_asta_wall_icon" + (i + 1), "id", getPackageName());
				if (resourcesId != 0) {
					final View v = findViewById(resourcesId);
					if (v != null) {
						iconAd.addIcon(v);
					}
				}
			}

			iconAd.start();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if (iconAd != null) {
			iconAd.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (iconAd != null) {
			iconAd.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (iconAd != null) {
			iconAd.release();
		}
	}
}
