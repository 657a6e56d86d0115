/*
 * Holds one process-wide manager for an activity and its UMP ConsentInformation, along with public
 * consent-flow flags, and offers static helpers that work through it. getInstance creates the
 * manager on its first call. The static helpers then read the stored instance, so getInstance must
 * run before any of them. Only isPrivacyOptionsRequired checks for a missing instance. The
 * preference helpers all open the same "<package>_preferences" file in private mode, and they
 * still return a value when it was stored under another type. resumeGame and pauseGame are
 * implemented in native code.
 */
package com.selmevex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

import consent.ConsentFormHolder;
import consent.ConsentGatheredHandler;

import app.ads.PrivacyOptionsRunnable;

public class UMPConsentManager {

    /**
     * Set only by getInstance on its first call. Later calls return it unchanged and ignore their
     * activity argument, so the first activity passed stays in use for every static helper.
     */
    public static UMPConsentManager instance;
    /**
     * Obtained from the activity in the constructor. isPrivacyOptionsRequired reads its
     * privacy-options status.
     */
    public final ConsentInformation consentInformation;
    public ConsentFormHolder consentForm;
    public boolean isConsentRequested = false;
    public ConsentGatheredHandler consentGatheredListener;
    public boolean gatheringConsent = false;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    public boolean formShown = false;
    public final Activity activity;

    public UMPConsentManager(Activity activity) {

        this.activity = activity;
        // Create a ConsentInformation object
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

    }

    static public UMPConsentManager getInstance(Activity activity) {
        if (instance == null)
            instance = new UMPConsentManager(activity);
        return instance;
    }

    public static void showPrivacyOptionsForm() {
        // Posts PrivacyOptionsRunnable to the stored activity's UI thread, so this can be called
        // from any thread. It needs getInstance to have run first.
        instance.activity.runOnUiThread(new PrivacyOptionsRunnable());
    }

    /**
     * Returns false before any instance exists instead of failing. Otherwise only the status
     * REQUIRED gives true, so NOT_REQUIRED and UNKNOWN both give false.
     */
    static public boolean isPrivacyOptionsRequired() {
        if (instance == null) {
            return false;
        }
        return instance.consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

    }

    /**
     * Reads a flag from the "<package>_preferences" file. If it is stored as an int, only 1 counts
     * as true, and a missing key gives defaultValue. Any other stored type makes getInt throw, and
     * the raw value is converted instead: "1"/"true" and "0"/"false" in any case, other strings
     * through Boolean.parseBoolean, a Boolean as it is, and a nonzero Integer or Float as true.
     * Any other type gives false.
     */
    public static boolean getBoolForKey(String pref, boolean defaultValue) {
        String name = instance.activity.getPackageName() + "_preferences";
        SharedPreferences prefer = instance.activity.getSharedPreferences(name, Context.MODE_PRIVATE);

        int value;
        try {
            value = prefer.getInt(pref, defaultValue ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            Object ret = prefer.getAll().get(pref);
            if (ret instanceof java.lang.String) {
                String text = ret.toString();
                if ("1".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text)) {
                    return true;
                } else if ("0".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                    return false;
                } else {
                    return Boolean.parseBoolean(text);
                }
            } else if (ret instanceof java.lang.Boolean) {
                return (Boolean) ret;
            } else if (ret instanceof java.lang.Integer) {
                if ((Integer) ret != 0)
                    return true;
                else return false;
            } else if (ret instanceof java.lang.Float) {
                if ((Float) ret != 0.0f)
                    return true;
                else return false;
            }

            return false;
        }
        return value == 1;
    }

    /**
     * A missing key gives "". A value stored under another type makes getString throw, and the
     * value's toString is returned instead; for example, a stored int 5 gives "5".
     */
    public static String getStringForKey(String pref) {
        String name = instance.activity.getPackageName() + "_preferences";
        SharedPreferences prefer = instance.activity.getSharedPreferences(name, Context.MODE_PRIVATE);
        String val;
        try {
            val = prefer.getString(pref, "");
        } catch (Exception e) {
            e.printStackTrace();
            Object ret = prefer.getAll().get(pref);
            val = ret.toString();

        }
        return val;
    }

    /**
     * Opens the same file the two readers use, for callers that need to read or write it directly.
     */
    public static SharedPreferences getPreferences() {
        String name = instance.activity.getPackageName() + "_preferences";
        return instance.activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Implemented in native code and bound when the game's native library is loaded.
     */
    public static native void resumeGame();

    public static native void pauseGame();
}
