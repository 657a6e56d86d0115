/*
 * Static helpers that expose device, display, storage, network, app-version and store actions
 * through one Activity stored by init, which has to be called before any method that uses that
 * Activity. Screen measurements build on each other: getPixelScreenSize gives portrait-ordered
 * pixels, getScreenSize divides them by getDensity, and getScreenSizeJNI, isTablet and
 * getAspectRatio read from those. Many methods branch on the API level and use deprecated calls on
 * older releases. The in-app review runs as an asynchronous chain: openInAppReview, then
 * onReviewInfoRequested, then onTaskComplete.
 */
package com.selmevex.OSFunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OSFunction {

  private static final String TAG = "Cocos2dx_Java_OSF";

  /**
   * Activity shared by every method that dereferences it; any such method throws
   * NullPointerException if init has not stored one.
   */
  private static Activity mActivity = null;

  /**
   * Last step of the review chain; nothing further happens whatever the outcome.
   */
  public static void onTaskComplete(Task<Void> task) {
    task.isSuccessful();
  }

  /**
   * Called when the review-info request finishes: on success it launches the review flow on the
   * stored Activity and hands its completion to onTaskComplete; on failure it only reads the
   * exception message.
   */
  public static void onReviewInfoRequested(ReviewManager manager, Task<ReviewInfo> request) {
    if (request.isSuccessful()) {
      ReviewInfo reviewInfo = request.getResult();
      Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
      flow.addOnCompleteListener(task -> onTaskComplete(task));
    } else {
      // There was some problem requesting the review info.
      request.getException().getLocalizedMessage();
    }
  }

  /**
   * The clipboard write is posted to the UI thread, so it happens after this method returns;
   * "examplestudio" is the clip's label, not its content.
   */
  public static void copyToPasteboard(final String text) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ClipboardManager clipboard = (ClipboardManager) mActivity.getApplicationContext()
            .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("examplestudio", text);
        clipboard.setPrimaryClip(clip);
      }
    });
  }

  /**
   * The date part follows the user's date-format setting through the Android DateFormat helper,
   * while the time part uses the JVM's default-locale time format; the two are joined by one
   * space.
   */
  public static String dateAndTimeToStringWithLocale(long time) {
    java.text.DateFormat df1 = android.text.format.DateFormat.getDateFormat(mActivity);
    java.text.DateFormat df2 = java.text.DateFormat.getTimeInstance();

    // The argument is seconds since the epoch, and Date expects milliseconds, so 1,700,000,000
    // becomes 1,700,000,000,000 ms.
    Date date = new Date(time * 1000);

    String formattedDate = df1.format(date);
    String formattedTime = df2.format(date);

    return formattedDate + " " + formattedTime;

  }

  public static void debugDeviceInfo() {
  }

  public static String generateUUID() {
    String uuid = UUID.randomUUID().toString();
    return uuid;
  }

  /**
   * Dividing the longer side by the shorter one keeps the ratio at least 1 in either orientation,
   * e.g. 1080x2340 gives 2.1667.
   */
  public static float getAspectRatio() {
    Point point = getPixelScreenSize();

    float fMax = Math.max(point.x, point.y);
    float fMin = Math.min(point.x, point.y);

    float ratio = fMax/fMin;

    return ratio;
  }

  /**
   * Returns free space in whole MiB for the app's internal files directory, and 0 if StatFs throws
   * a RuntimeException.
   */
  public static long getAvailableStorageMB() {
    long size = 0;
    long blockSize = 0;
    long availableBlocks = 0;

    try {
      StatFs stats = new StatFs(mActivity.getFilesDir().getAbsolutePath());

      blockSize = stats.getBlockSizeLong();
      availableBlocks = stats.getAvailableBlocksLong();

      // Multiplying before dividing keeps precision, e.g. 1,000,000 blocks of 4096 bytes is
      // 4,096,000,000 bytes, which truncates to 3906 MiB.
      size = availableBlocks * blockSize / (1024 * 1024);
    } catch (RuntimeException r) {
      return 0;
    }
    return size;

  }

  /**
   * Returns the version code as text, choosing the lookup by API level: the flags overload from
   * 33, the long code from 28, and the int field below that; if the package is not found it
   * returns an empty string.
   */
  public static String getBuildNumber() {
    int buildNumber = 0;

    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            long longValue = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.PackageInfoFlags.of(0)).getLongVersionCode();
            // The cast to int keeps only the low 32 bits of the long version code.
            buildNumber = (int) longValue;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            buildNumber = (int) _getBuildNumber28();
        } else {
            buildNumber = _getBuildNumberOlder();
        }
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }

    return String.valueOf(buildNumber);
  }

  public static float getDensity() {
    Resources resources = mActivity.getResources();
    DisplayMetrics dm = resources.getDisplayMetrics();

    return dm.density;
  }

  public static int getNavigationBarHeight() {
    // Converts pixels to density-independent units, truncating, e.g. 126 px at density 3.0 gives
    // 42.
    int height = (int) (getNavigationBarPixelHeight() / getDensity());
    return height;
  }

  public static int getNavigationBarPixelHeight() {
    int diff = 0;
    // From API 30 the bottom system-bar inset is read ignoring visibility, so a hidden bar still
    // counts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.view.WindowMetrics windowMetrics = mActivity.getWindowManager().getCurrentWindowMetrics();
        android.view.WindowInsets windowInsets = windowMetrics.getWindowInsets();

        android.graphics.Insets insets = windowInsets.getInsetsIgnoringVisibility(
                android.view.WindowInsets.Type.systemBars());

        return insets.bottom;
    } else {
        Resources resources = mActivity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Below API 30 the framework dimension counts only when hasSoftKeys sees that the usable
        // display is smaller than the real one.
        if (resourceId > 0 && hasSoftKeys()) {
            diff = resources.getDimensionPixelSize(resourceId);
        }
    }

    return diff;
  }

  /**
   * Pixel size with x always the shorter side. From API 30 it is the window bounds minus
   * navigation-bar and cutout insets, e.g. 1080x2400 with 80 top and 126 bottom gives 1080x2194.
   */
  public static Point getPixelScreenSize() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      android.view.WindowMetrics windowMetrics = mActivity.getWindowManager().getCurrentWindowMetrics();
      android.view.WindowInsets windowInsets = windowMetrics.getWindowInsets();

      android.graphics.Insets insets = windowInsets.getInsetsIgnoringVisibility(
              android.view.WindowInsets.Type.navigationBars() | android.view.WindowInsets.Type.displayCutout());

      int insetsWidth = insets.right + insets.left;
      int insetsHeight = insets.top + insets.bottom;

      Rect bounds = windowMetrics.getBounds();
      Point bound = new Point(bounds.width() - insetsWidth, bounds.height() - insetsHeight);

      int width = bound.x;
      int height = bound.y;
      // Swapping a landscape result keeps callers orientation-independent.
      if (width > height) {
        bound.x = height;
        bound.y = width;
      }

      return bound;
    } else {
      return _getPixelScreenSize();
    }
  }

  /**
   * Order is bottom, left, right, top. All four stay 0 below API 28, or when there is no cutout or
   * it reports no bounding rectangles.
   */
  @SuppressLint("NewApi")
  public static int[] getSafeInsets() {
    int[] returnVal = {0, 0, 0, 0};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    View rootView = mActivity.getWindow().getDecorView();
    DisplayCutout cutout = rootView.getRootWindowInsets().getDisplayCutout();
   if (cutout != null) {
     List<Rect> cutoutList = cutout.getBoundingRects();
     if (cutoutList != null && cutoutList.size() != 0) {
       returnVal[0] = (cutout.getSafeInsetBottom());
       returnVal[1] = (cutout.getSafeInsetLeft());
       returnVal[2] = (cutout.getSafeInsetRight());
       returnVal[3] = (cutout.getSafeInsetTop());
      }
      }
    }

    return returnVal;
  }

  public static Point getScreenSize() {
    Point point = getPixelScreenSize();
    float density = getDensity();

    // Each side is truncated after dividing, e.g. 1080x2194 at density 2.75 gives 392x797.
    point.x = (int) (point.x / density);
    point.y = (int) (point.y / density);

    return point;
  }

  /**
   * Packs getScreenSize into {shorter side, longer side}.
   */
  public static int[] getScreenSizeJNI() {
    Point point = getScreenSize();
    int[] p = new int[2];

    p[0] = point.x;
    p[1] = point.y;

    return p;
  }

  public static int getStatusBarHeight() {
    int height = (int) (getStatusBarPixelHeight() / getDensity());
    return height;
  }

  public static int getStatusBarPixelHeight() {
    int result = 0;

    // Unlike the navigation bar, the pre-API-30 status-bar path takes the framework dimension
    // without any soft-key check.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        android.view.WindowMetrics windowMetrics = mActivity.getWindowManager().getCurrentWindowMetrics();
        android.view.WindowInsets windowInsets = windowMetrics.getWindowInsets();

        android.graphics.Insets insets = windowInsets.getInsetsIgnoringVisibility(
                android.view.WindowInsets.Type.statusBars());

        result = insets.top;
    } else {
        Resources resources = mActivity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
    }

    return result;
  }

  /**
   * Reports the music stream level as a fraction of its maximum, e.g. 9 of 15 gives 0.6.
   */
  public static float getSystemVolume() {
    final AudioManager audioManager = (AudioManager) mActivity.getApplicationContext()
        .getSystemService(Context.AUDIO_SERVICE);
    float current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    float volume = 0;

    // A muted stream reports 0 only from API 23, where isStreamMute exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean muteMusicStream = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
      if (muteMusicStream) {
        return 0;
      }
    }

    volume = current / max;
    return volume;
  }

  /**
   * From API 33 the flags overload is used; otherwise the deprecated lookup. If the package is not
   * found it returns an empty string.
   */
  public static String getVersionString() {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
        } else {
            return _getVersionString28();
        }
    } catch (PackageManager.NameNotFoundException e) {
        e.getMessage();
        return "";
    }
  }

  /**
   * Any width or height shortfall of the app-usable metrics against the real display metrics is
   * taken as an on-screen navigation bar.
   */
  private static boolean hasSoftKeys() {
    int realHeight, realWidth, displayHeight, displayWidth;
    boolean hasNavigationBar = false;
    Display display = mActivity.getWindowManager().getDefaultDisplay();
    DisplayMetrics realDisplayMetrics = new DisplayMetrics();

    display.getRealMetrics(realDisplayMetrics);

    realHeight = realDisplayMetrics.heightPixels;
    realWidth = realDisplayMetrics.widthPixels;

    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);

    displayHeight = displayMetrics.heightPixels;
    displayWidth = displayMetrics.widthPixels;

    hasNavigationBar = (realWidth - displayWidth) > 0 ||
        (realHeight - displayHeight) > 0;

    return hasNavigationBar;
  }

  /**
   * Has to run before other calls; calling it again replaces the shared Activity.
   */
  public static void init(Activity activity) {
    mActivity = activity;
  }

  @SuppressLint("InlinedApi")
  public static boolean isCutoutEnabled() {
    // True only from API 28 when the window's cutout mode is short edges; the default and other
    // modes give false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      int layoutInDisplayCutoutMode = mActivity.getWindow().getAttributes().layoutInDisplayCutoutMode;
      if (layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
        // Cutout enabled
        return true;
      }
    }

    return false;
  }

  public static boolean isFileExists(String strFilePath) {
    boolean status = false;
    // An empty path returns false without touching the file system; a null path throws at equals.
    if (!strFilePath.equals("")) {
      File f = new File(strFilePath);
      if (f.exists()) {
        status = true;
      }
    }
    return status;
  }

  public static boolean isKindleFire() {
    // Matching is case-sensitive: the manufacturer has to equal "Amazon" exactly, and the model
    // has to be "Kindle Fire" or start with "KF".
    if (Build.MANUFACTURER.equals("Amazon")) {
      String model = Build.MODEL;
      if (model.equals("Kindle Fire") || model.startsWith("KF")) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("deprecation")
  public static boolean isNetworkAvailable() {
    ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    if (connMgr != null) {
      // Below API 23 the deprecated NetworkInfo connection flag decides. Above it, the active
      // network has to carry a cellular, ethernet or Wi-Fi transport; any other transport, or no
      // capabilities, gives false.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return _isNetworkAvailable(connMgr);
      } else {
        Network network = connMgr.getActiveNetwork();
        NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
        if (capabilities != null) {
          if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
              capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
              capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public static boolean isOtherAudioPlaying() {
    boolean retVal = false;

    return retVal;
  }


  /**
   * A package that is not found ends in false on both API branches, because the exception reaches
   * this catch.
   */
  public static boolean isPackageInstalled(final String bundleID) {
    final PackageManager pm = mActivity.getPackageManager();
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(bundleID, PackageManager.PackageInfoFlags.of(0));
            return true;
        } else {
            return _isPackageInstalled(bundleID);
        }
    } catch (PackageManager.NameNotFoundException e) {
        return false;
    }
  }

  public static boolean isTablet() {
    boolean isTablet = false;
    Point p = getScreenSize();

    float shortDimension = Math.min(p.x, p.y);

    // The threshold uses the shorter side in density-independent units: 800 gives true, while 392
    // or exactly 720 gives false.
    if (shortDimension > 720) {
      isTablet = true;
    }
    return isTablet;
  }

  public static void openAppStore(String appId) {
    // The store intent starts only if some activity resolves it; otherwise nothing happens.
    Uri uri = Uri.parse("market://details?id=" + appId);
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

    if (goToMarket.resolveActivity(mActivity.getPackageManager()) != null) {
      mActivity.startActivity(goToMarket);
    }
  }

  /**
   * Starts the review chain with the application context, falling back to the Activity. The
   * request completes asynchronously in onReviewInfoRequested, and exceptions here are swallowed.
   */
  public static void openInAppReview() {
    try {
        Context context = mActivity.getApplicationContext();
        if (context == null) {
            context = mActivity;
        }

        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewInfoRequested(manager, task));
    } catch (Exception e) {
        e.toString();
    }
  }

  public static void openURL(String url) {
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = "http://" + url;
    }

    Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    if (openURL.resolveActivity(mActivity.getPackageManager()) != null) {
      mActivity.startActivity(openURL);
    }
  }

  @SuppressWarnings("deprecation")
  private static boolean _isNetworkAvailable(ConnectivityManager connMgr) {
    NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  @SuppressWarnings("deprecation")
  private static long _getBuildNumber28() throws PackageManager.NameNotFoundException {
    return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).getLongVersionCode();
  }

  @SuppressWarnings("deprecation")
  private static int _getBuildNumberOlder() throws PackageManager.NameNotFoundException {
    return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
  }

  /**
   * Display size before API 30, swapped so that x is the shorter side.
   */
  private static Point _getPixelScreenSize() {
    Point point = new Point();
    Display display = mActivity.getWindowManager().getDefaultDisplay();
    display.getSize(point);

    int width = point.x;
    int height = point.y;
        if (width > height) {
      point.x = height;
      point.y = width;
    }

    return point;
  }

  @SuppressWarnings("deprecation")
  private static String _getVersionString28() throws PackageManager.NameNotFoundException {
    return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
  }

  @SuppressWarnings("deprecation")
  private static boolean _isPackageInstalled(final String bundleID)
      throws PackageManager.NameNotFoundException {
    // getPackageInfo throws NameNotFoundException for a missing package, and isPackageInstalled
    // turns that into false.
    return mActivity.getPackageManager().getPackageInfo(bundleID, 0) != null;
  }

}
