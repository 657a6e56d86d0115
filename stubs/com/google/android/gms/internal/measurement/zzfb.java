/*
 * Stand-in for Firebase Analytics' measurement client, under the name the game calls: zzq turns
 * collection on or off, zzh logs an event, zzk sets a user property. While collection is off
 * nothing is kept.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class zzfb {

    public boolean collectionEnabled = true;
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    public final Map<String, Object> userProperties = new HashMap<>();

    public void zzq(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void zzh(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(new Pair<>(name, params));
        }
    }

    public void zzk(String origin, String name, Object value, boolean fromApp) {
        if (collectionEnabled) {
            userProperties.put(name, value);
        }
    }
}
