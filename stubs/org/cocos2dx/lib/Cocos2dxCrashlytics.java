/*
 * Stand-in for the engine's crash-reporting bridge. Crash reporting is a service not rebuilt
 * here: this keeps whether it was started and whether collection is on.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxCrashlytics {

    public static boolean initialized = false;
    public static boolean collectionEnabled = true;

    public static void Initialize(Context context) {
        initialized = true;
    }

    public static void enabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
