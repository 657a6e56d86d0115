/*
 * Stand-in for Google Sign-In. The sign-in service is not rebuilt: the account of the last
 * successful interactive sign-in is kept for the process in signedInAccountId; silent sign-in
 * fails with SIGN_IN_REQUIRED until there is one. The sign-in screen's result carries the account id under
 * EXTRA_ACCOUNT_ID.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    public static final String EXTRA_ACCOUNT_ID = "googleSignInAccountId";
    public static String signedInAccountId;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored, so every client behaves the same whatever scopes or settings
        // were asked for.
        return new GoogleSignInClient(activity.getApplicationContext());
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(12501, "Sign-in cancelled")));
        }
        signedInAccountId = id;
        return Tasks.forResult(new GoogleSignInAccount(id));
    }

    static Task<GoogleSignInAccount> lastAccount() {
        String id = signedInAccountId;
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(id));
    }
}
