/*
 * Stand-in for the Play Store's review service connection, under the name the game calls: it
 * holds the context whose package is to be reviewed.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class g_2 {

    final Context context;

    public g_2(Context context) {
        this.context = context;
    }
}
