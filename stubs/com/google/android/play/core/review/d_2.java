/*
 * Stand-in for the Play Store's review manager, under the name the game calls: b() requests the
 * review info, a() launches the review flow. The Play Store is not rebuilt: both answer through
 * completed gms Tasks, and launched flows are counted.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class d_2 {

    public static int flowsLaunched = 0;

    private final g_2 service;

    public d_2(g_2 service) {
        this.service = service;
    }

    public Task<ReviewInfo> b() {
        return Tasks.forResult(new ReviewInfo(service.context.getPackageName()));
    }

    public Task<Void> a(Activity activity, ReviewInfo info) {
        if (!info.packageName.equals(activity.getPackageName())) {
            return Tasks.forException(new IllegalArgumentException("Review info of another app"));
        }
        flowsLaunched++;
        return Tasks.forResult(null);
    }
}
