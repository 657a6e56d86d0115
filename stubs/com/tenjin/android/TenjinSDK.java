/*
 * Stand-in for the Tenjin attribution SDK. The attribution service is not rebuilt: what the game
 * asks of it is kept in order in calls (one SDK per app and key), and nothing is sent while the user has opted out.
 */
package com.tenjin.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TenjinSDK {

    public enum AppStoreType { unspecified, googleplay, amazon }

    private static TenjinSDK instance;

    private final Context appContext;
    public final String apiKey;
    public AppStoreType appStore = AppStoreType.unspecified;
    public boolean optedIn = false;
    public final List<String> calls = new ArrayList<>();

    private TenjinSDK(Context appContext, String apiKey) {
        this.appContext = appContext;
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext || !instance.apiKey.equals(apiKey)) {
            instance = new TenjinSDK(appContext, apiKey);
        }
        return instance;
    }

    public void setAppStore(AppStoreType type) {
        appStore = type;
    }

    public void optIn() {
        optedIn = true;
        calls.add("optIn");
    }

    public void optOut() {
        optedIn = false;
        calls.add("optOut");
    }

    public void connect() {
        calls.add("connect");
    }

    public void eventWithNameAndValue(String name, int value) {
        if (optedIn) {
            calls.add(name + "=" + value);
        }
    }
}
