/*
 * Signs a user in with a Google account and hands the account's id and email to LoginHelper's
 * server login. login first tries a silent sign-in and falls back to the interactive sign-in
 * screen; that screen's result returns through handleActivityResult. The sign-in client is built
 * lazily by ensureClient and reused by every path, signOut included.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.util.Logger;

final class GoogleLoginHelper extends LoginHelper {
    private GoogleSignInClient signInClient;

    GoogleLoginHelper(HelperCallback callback) {
        super(LoginManager.GOOGLE, LoginManager.GOOGLE_NAME, callback);
    }

    /**
     * Builds the client once, asking for the email on top of the default sign-in; later calls with
     * another context reuse the first client.
     */
    private void ensureClient(Context context) {
        if (signInClient == null) {
            signInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        }
    }

    @Override
    void login(final BaseFragment fragment) {
        ensureClient(fragment.getHostContext());
        final Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        // isSuccessful is false both for a failed task and for one still running, so both cases
        // are handled by the listener below.
        if (task.isSuccessful()) {
            final GoogleSignInAccount account = task.getResult();
            // A finished silent sign-in without an account falls back to the interactive screen.
            if (account != null) {
                loginWithIdentity(account.getId(), account.getEmail());
            } else {
                loginInteractive(fragment);
            }
        } else {
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        // getResult rethrows a failure as ApiException; only a success with an
                        // account returns early, every other outcome ends in the interactive
                        // screen.
                        final GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account != null) {
                            loginWithIdentity(account.getId(), account.getEmail());
                            return;
                        }
                    } catch (Throwable ignore) {
                        // Only a thrown failure clears the stored login state first; a null
                        // account goes to the interactive screen without that reset.
                        resetUi();
                    }
                    loginInteractive(fragment);
                }
            });
        }
    }

    @Override
    void loginInteractive(BaseFragment fragment) {
        ensureClient(fragment.getHostContext());
        // 9001: request code of the Google sign-in activity
        fragment.startActivityForResult(signInClient.getSignInIntent(), 9001);
    }

    @Override
    void logout(Activity activity) {
        Logger.debug("GoogleLoginHelper", "do logout");
        signOut(activity);
        resetLoginState();
    }

    @Override
    void signOut(Activity activity) {
        ensureClient(activity);
        // The listener is bound to the activity and only logs; logout resets state without waiting
        // for sign-out to finish.
        signInClient.signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override public void onComplete(@NonNull Task<Void> task) {
                        Logger.debug("GoogleLoginHelper", "onComplete: logout");
                    }
                });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so LoginFragment hands them to its default handler.
        if (requestCode != 9001) return false;

        // A cancelled result with no data is a plain cancel and is not parsed for an error.
        if (resultCode == Activity.RESULT_CANCELED && data == null) {
            notifyCancel();
            return true;
        }

        Throwable cause = null;
        try {
            final GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            Logger.verbose("GoogleLoginHelper", "onActivityResult: " + account.getDisplayName()
                    + " / " + account.getEmail() + " / " + account.getId());
            loginWithIdentity(account.getId(), account.getEmail());
        } catch (Exception e) {
            if (e instanceof ApiException) {
                final ApiException exception = (ApiException) e;
                // 12501: the user cancelled the sign-in
                if (exception.getStatusCode() == 12501) {
                    Logger.debug("GoogleLoginHelper", "google login user cancel");
                    notifyCancel();
                    return true;
                }
                cause = exception;
            }
            // An ApiException supplies its localized message; any other exception is reported by
            // its toString.
            final String errorMessage = cause == null ? e.toString() : cause.getLocalizedMessage();
            Logger.error("GoogleLoginHelper", errorMessage);
            Logger.errorDetail("GoogleLoginHelper", errorMessage);
            notifyError(100, errorMessage);
        }
        // Every 9001 result counts as handled, whether it ended in login, cancel or error.
        return true;
    }
}
