/*
 * Stand-in for Firebase Analytics. The analytics service is not rebuilt: one instance per app,
 * whose field a (see zzfb) keeps what is logged and set.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.internal.measurement.zzfb;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context appContext;
    public final zzfb a = new zzfb();

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }
}
