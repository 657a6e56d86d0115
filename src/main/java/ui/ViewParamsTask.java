/*
 * Adds the banner view through the engine activity's addViewToCocos. AdMobBanner.activity must be
 * a Cocos2dxActivity, and adView must exist before this runs.
 */
package ui;

import android.widget.FrameLayout;

import com.selmevex.ads.AdMobBanner;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Puts the banner into the engine's frame with the given layout params, on the UI thread.
 */
public final class ViewParamsTask implements Runnable {

    public final FrameLayout.LayoutParams params;
    public final int action;

    public ViewParamsTask(FrameLayout.LayoutParams params, int action) {
        this.params = params;
        this.action = action;
    }

    @Override
    public void run() {
        ((Cocos2dxActivity) AdMobBanner.activity).addViewToCocos(AdMobBanner.adView, params);
    }
}
