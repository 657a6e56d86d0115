package com.applovin.impl;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * API 30+ immersive mode: the system bars are hidden and come back for a while on a swipe.
 */
public final class nt {

    public static void r(WindowInsetsController controller) {
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
