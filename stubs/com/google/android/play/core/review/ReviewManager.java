/*
 * Stand-in for the Play Store's review manager: requestReviewFlow requests the review info,
 * launchReviewFlow launches the review flow. The Play Store is not rebuilt: both answer through
 * completed gms Tasks, and launched flows are counted.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    public static int flowsLaunched = 0;

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo(context.getPackageName()));
    }

    /**
     * The info never expires here, but the Play Store's review info is valid only for a limited
     * time.
     */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        if (!info.packageName.equals(activity.getPackageName())) {
            return Tasks.forException(new IllegalArgumentException("Review info of another app"));
        }
        flowsLaunched++;
        return Tasks.forResult(null);
    }
}
