/*
 * Stand-in for the Play Store's review manager factory: a review manager for the context's app.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager(context);
    }
}
