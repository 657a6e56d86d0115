/*
 * Holds a single anchored adaptive banner pinned to the bottom centre of the screen. Initialize
 * creates it once: _Initialize picks one of two ad unit ids by screen width, sizes the AdView to
 * the screen width, posts its layout params to the UI thread and requests a first ad. Show, hide
 * and load are forwarded to the UI thread as BannerTask runnables. pause, resume and destroy act
 * directly on the shared static AdView.
 */
package com.selmevex.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import banner.BannerTask;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selmevex.OSFunction.OSFunction;
import com.selmevex.happysandwichcafe.R;
import com.selmevex.happysandwichcafe.happysandwichcafe;

import ui.ViewParamsTask;

public class AdMobBanner
{
    static public AdMobBanner instance = null;

    public static Activity activity = null;

    public static boolean isSmallScreen;
    public static AdView adView = null;

    private void _Initialize()
    {
        final String adID;

        // A screen x below 728 counts as small and uses the first ad unit id, e.g. 720 is small
        // and 1080 is not.
        if (OSFunction.getScreenSize().x < 728)
        {
            isSmallScreen = true;
            adID = activity.getString(R.string.admob_banner_id_1);
        }
        else
        {
            isSmallScreen = false;
            adID = activity.getString(R.string.admob_banner_id_2);
        }

        AdSize adSize = getAdMobBannerSize();

        // Create a new ad view.
        adView = new AdView(activity);

        adView.setAdSize(adSize);
        adView.setAdUnitId(adID);

        // Set before layout and loading. Initialize returns this value.
        instance = this;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // On small screens the margin scales at 10 per 320 pixels of width, e.g. 1080 gives (1080
        // / 320) * 10 = 33.75, cast to 33. The navigation bar height is then added to it.
        if (isSmallScreen)
        {
            // Raise the banner a little on small screens.
            params.bottomMargin = (int) ((OSFunction.getPixelScreenSize().x / 320.0) * 10.0);
        }

        // Get the height of the navigation bar
        params.bottomMargin += OSFunction.getNavigationBarPixelHeight();

        // The layout params are applied on the UI thread. The bottomMargin used is the
        // navigation bar height, plus the raise on small screens.
        activity.runOnUiThread(new ViewParamsTask(params, 15));

        loadAd();
    }

    public static AdMobBanner Initialize(Activity _activity)
    {
        // Later calls return the existing banner and ignore the new Activity.
        if (instance != null)
        {
            return instance;
        }

        AdMobBanner banner = new AdMobBanner();

        activity = _activity;

        banner._Initialize();

        return instance;
    }

    /**
     * instance is cleared only together with adView, so a later Initialize can build a new banner.
     */
    public static void destroy()
    {
        if (instance != null)
        {
            if (adView != null)
            {
                adView.destroy();
                adView = null;
                instance = null;
            }
        }
    }

    public static AdSize getAdMobBannerSize()
    {
        // The width comes from OSFunction.getScreenSize().x; the SDK chooses the height for that
        // width in portrait.
        AdSize adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(happysandwichcafe.getInstance(), OSFunction.getScreenSize().x);

        return adSize;
    }

    /**
     * Returns {width, height} of the banner size, recomputed on each call.
     */
    public static int[] getAdMobBannerSizeJNI()
    {
        int[] dim = new int[2];

        AdSize adSize = AdMobBanner.getAdMobBannerSize();

        dim[0] = adSize.getWidth();
        dim[1] = adSize.getHeight();

        return dim;
    }

    /**
     * Show, hide and load do nothing before Initialize or after destroy, because adView is null
     * then.
     */
    public static void hideAdMobBanner()
    {
        if (activity != null && adView != null)
        {
            activity.runOnUiThread(new BannerTask(3));
        }
    }

    public static void loadAd()
    {
        if (activity != null && adView != null)
        {
            activity.runOnUiThread(new BannerTask(4));
        }
    }

    public static void pause()
    {
        if (instance != null)
        {
            if (adView != null)
            {
                adView.pause();
            }
        }
    }

    public static void resume()
    {
        if (instance != null)
        {
            if (adView != null)
            {
                adView.resume();
            }
        }
    }

    public static void showAdMobBanner()
    {
        if (activity != null && adView != null)
        {
            activity.runOnUiThread(new BannerTask(2));
        }
    }
}
