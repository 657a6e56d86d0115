/*
 * Stand-in for Firebase Analytics. The analytics service is not rebuilt: one instance per process,
 * whose field a (see zzfb) keeps what is logged and set.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.internal.measurement.zzfb;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public final zzfb a = new zzfb();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
