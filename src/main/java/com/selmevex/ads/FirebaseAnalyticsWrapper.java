/*
 * Wraps one FirebaseAnalytics instance for event logging, user properties, screen names and
 * turning collection on or off. Each method except Initialize, setDebugMode and isInitialized
 * returns without effect until Initialize has stored the instance. debugMode forces collection
 * off: while it is set, enabled ignores its argument, and both Initialize and setDebugMode apply
 * it.
 */
package com.selmevex.ads;

import android.app.Activity;
import android.os.Bundle;

import app.ads.ScreenViewRunnable;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsWrapper
{
    public static FirebaseAnalytics analytics = null;
    /**
     * Set only by setDebugMode and never cleared, so once it is true collection stays off for the
     * rest of the process.
     */
    public static boolean debugMode = false;
    public static Activity activity = null;

    public static void Initialize(Activity _activity)
    {
        if (analytics != null)
        {
            // Only the first call initializes
            return;
        }

        activity = _activity;

        // Stored first, so the enabled call below and every later call find it set.
        analytics = FirebaseAnalytics.getInstance(activity);

        if (debugMode)
        {
            // Don't collect data in debug mode.
            enabled(false);
        }
    }

    public static void enabled(boolean _enabled)
    {
        if (analytics == null)
        {
            return;
        }

        if (debugMode)
        {
            // Never collect in debug mode, even if consent has been obtained.
            analytics.setAnalyticsCollectionEnabled(false);
        }
        else
        {
            analytics.setAnalyticsCollectionEnabled(_enabled);
        }
    }

    public static boolean isInitialized()
    {
        return analytics != null;
    }

    /**
     * The overloads put one, two or three string pairs in a Bundle; a repeated key keeps only the
     * later value.
     */
    public static void logEvent(String _eventName, String _key, String _value)
    {
        if (analytics == null)
        {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putString(_key, _value);

        analytics.logEvent(_eventName, bundle);
    }

    public static void logEvent(String _eventName, String _key1, String _value1, String _key2, String _value2)
    {
        if (analytics == null)
        {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putString(_key1, _value1);
        bundle.putString(_key2, _value2);

        analytics.logEvent(_eventName, bundle);
    }

    public static void logEvent(String _eventName, String _key1, String _value1, String _key2, String _value2, String _key3, String _value3)
    {
        if (analytics == null)
        {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putString(_key1, _value1);
        bundle.putString(_key2, _value2);
        bundle.putString(_key3, _value3);

        analytics.logEvent(_eventName, bundle);
    }

    public static void setDebugMode()
    {
        // If called before Initialize, enabled returns early and only the flag takes effect;
        // Initialize then turns collection off.
        debugMode = true;

        enabled(false);
    }

    public static void setScreenName(String _name)
    {
        if (activity != null && analytics != null)
        {
            // The screen view is logged on the UI thread, and only when both the activity and the
            // instance are set.
            activity.runOnUiThread(new ScreenViewRunnable(_name, 0));
        }
    }

    public static void setUserProperty(String _key, String _value)
    {
        if (analytics == null)
        {
            return;
        }

        analytics.setUserProperty(_key, _value);
    }
}
