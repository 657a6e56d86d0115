/*
 * Stand-in for the Play Store's review info: a token for one review flow.
 */
package com.google.android.play.core.review;

public class ReviewInfo {

    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
