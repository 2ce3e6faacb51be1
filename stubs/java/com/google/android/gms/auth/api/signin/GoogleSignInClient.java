/**
 * Stand-in for Google Sign-In: silent sign-in answers with the account this process last signed
 * in (GoogleSignIn.getSignedInAccountFromIntent), or fails with status 4 (sign-in required);
 * the sign-in screen is the intent from getSignInIntent (see GoogleSignIn for its result).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    /**
     * Used only in the log line, so the options change nothing here, unlike Google Sign-In.
     */
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedInAccount;
        Log.i(GoogleSignIn.TAG, "silentSignIn: " + (account == null ? "none" : account.getId()));
        if (account == null) {
            return Task.forException(new ApiException(4, "sign-in required"));
        }
        return Task.forResult(account);
    }

    public Intent getSignInIntent() {
        Log.i(GoogleSignIn.TAG, "getSignInIntent: " + context.getPackageName() + " " + options);
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        Log.i(GoogleSignIn.TAG, "signOut");
        GoogleSignIn.signedInAccount = null;
        return Task.forResult(null);
    }
}
