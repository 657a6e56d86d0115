/*
 * Stand-in for Firebase Analytics. The analytics service is not rebuilt: one instance per app,
 * which keeps what is logged and set. setAnalyticsCollectionEnabled turns collection on or off;
 * while it is off nothing is kept.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context appContext;
    public boolean collectionEnabled = true;
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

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

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Kept only in this instance, which starts enabled; Firebase keeps this setting across app
        // sessions.
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(new Pair<>(name, params));
        }
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled) {
            // A null value is stored as null, whereas Firebase removes the property.
            userProperties.put(name, value);
        }
    }
}
