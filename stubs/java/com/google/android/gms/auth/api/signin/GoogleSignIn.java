/**
 * Stand-in for Google Sign-In. The sign-in screen is an activity started for result with
 * ACTION_SIGN_IN (no such activity exists; the run's screen, e.g. a test, supplies the result).
 * The result data names the account: EXTRA_ID (required), EXTRA_EMAIL, EXTRA_DISPLAY_NAME.
 * No data or no EXTRA_ID is a cancel (ApiException 12501); EXTRA_STATUS_CODE, when non-zero,
 * fails the sign-in with that status. A named account becomes this process's signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    /** Read from the result data. */
    public static final String EXTRA_ID = "google_sign_in_id";
    public static final String EXTRA_EMAIL = "google_sign_in_email";
    public static final String EXTRA_DISPLAY_NAME = "google_sign_in_display_name";
    public static final String EXTRA_STATUS_CODE = "google_sign_in_status_code";
    public static final int STATUS_CANCELED = 12501;

    static final String TAG = "GoogleSignIn";

    /**
     * Kept only in memory for this process, unlike Google Sign-In, which keeps the signed-in
     * account across app restarts.
     */
    static volatile GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        int status = data == null ? 0 : data.getIntExtra(EXTRA_STATUS_CODE, 0);
        if (status != 0) {
            Log.i(TAG, "sign-in failed: " + status);
            return Task.forException(new ApiException(status, "sign-in failed"));
        }
        if (TextUtils.isEmpty(id)) {
            Log.i(TAG, "sign-in cancelled");
            return Task.forException(new ApiException(STATUS_CANCELED, "sign-in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
        Log.i(TAG, "signed in: " + id + " / " + account.getEmail());
        signedInAccount = account;
        return Task.forResult(account);
    }
}
