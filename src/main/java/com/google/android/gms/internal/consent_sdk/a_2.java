package com.google.android.gms.internal.consent_sdk;

import android.view.WindowManager;

/**
 * API 28+: the window lays out into the display cutout on the short edges.
 */
public final class a_2 {

    public static void n(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
