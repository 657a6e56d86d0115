/*
 * Stand-in for the Google Mobile Ads SDK's banner view. No ad is fetched: a load marks the banner
 * loaded on the main looper, and pause, resume and destroy are kept so they read back.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    public boolean loaded = false;
    public boolean paused = false;
    public boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Size, unit id and request go unchecked here; the SDK's loadAd throws
        // IllegalStateException when the ad size or ad unit id is unset.
        new Handler(Looper.getMainLooper()).post(() -> loaded = !destroyed);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
