/*
 * Signs a user in through the Facebook SDK and turns the result into a server login run by
 * LoginHelper. Both login paths first call initSdk, which sets up the SDK once and registers one
 * callback that sends SDK results to loadProfile, notifyCancel or notifyError. A Graph request
 * then fetches the email, and loadProfile passes the token's user id with it to loginWithIdentity.
 * SDK results only reach that callback through handleActivityResult, so the hosting fragment must
 * forward its activity results here.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.util.Logger;

import java.util.Arrays;

import org.json.JSONObject;

final class FacebookLoginHelper extends LoginHelper {
    /**
     * Created on the first successful initSdk call and kept for this helper's life;
     * handleActivityResult passes results into it.
     */
    private CallbackManager callbackManager;

    FacebookLoginHelper(HelperCallback callback) {
        super(LoginManager.FACE_BOOK, LoginManager.FACE_BOOK_NAME, callback);
    }

    /**
     * Returns false, after reporting error 100, only when the SDK is not yet initialised and the
     * facebook_app_id resource is empty; an SDK that is already initialised skips the id check.
     */
    private boolean initSdk(Context context) {
        if (!FacebookSdk.isInitialized()) {
            final String facebookId = context.getString(R.string.facebook_app_id);
            if (TextUtils.isEmpty(facebookId)) {
                Logger.warn("FacebookLoginHelper", "init: facebook_app_id is empty!");
                notifyError(100, "init: facebook_app_id is empty!");
                return false;
            }
            FacebookSdk.setApplicationId(facebookId);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }

        // The null check stops the same helper from registering a second callback on repeated
        // login attempts.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override public void onSuccess(LoginResult loginResult) {
                            loadProfile(loginResult.getAccessToken());
                        }
                        @Override public void onCancel() {
                            Logger.debug("FacebookLoginHelper", "onCancel");
                            notifyCancel();
                        }
                        @Override public void onError(FacebookException error) {
                            Logger.debug("FacebookLoginHelper", "onError: " + error.getMessage());
                            notifyError(100, error.getMessage());
                        }
                    });
        }
        return true;
    }

    @Override
    void login(BaseFragment fragment) {
        // On init failure resetUi clears the stored login type and session before giving up.
        if (!initSdk(fragment.getHostContext())) {
            resetUi();
            return;
        }

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token is usable only if it exists and has not expired; then the login screen is
        // skipped and the profile fetch starts at once.
        final boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            Logger.debug("FacebookLoginHelper", "login: already logged");
            loadProfile(accessToken);
        } else {
            // With no usable token the stored state is cleared before the SDK login screen opens
            // with the email read permission.
            resetUi();
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(
                    fragment, Arrays.asList("email"));
        }
    }

    @Override
    void loginInteractive(BaseFragment fragment) {
        // Unlike login, this path neither resets state on init failure nor checks an existing
        // token. An exception from the SDK is only logged, so no callback method hears of it.
        if (!initSdk(fragment.getHostContext())) return;
        try {
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(
                    fragment, Arrays.asList("email"));
        } catch (Exception e) {
            Logger.debug("FacebookLoginHelper", "facebook start login problem");
            e.printStackTrace();
        }
    }

    @Override
    void logout(Activity activity) {
        Logger.debug("FacebookLoginHelper", "do logout");
        signOut(activity);
        resetLoginState();
    }

    @Override
    void signOut(Activity activity) {
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    private void loadProfile(final AccessToken token) {
        Logger.debug("FacebookLoginHelper", "loadProfile");
        final Bundle param = new Bundle();
        // Only the email field is requested, because the user id is taken from the token.
        param.putString("fields", "email");

        final GraphRequest request = GraphRequest.newMeRequest(token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() == null) {
                            // optString yields an empty string, not null, when the response object
                            // has no email field.
                            loginWithIdentity(token.getUserId(), object.optString("email"));
                        } else {
                            notifyError(100, response.getError().getErrorMessage());
                        }
                    }
                });
        request.setParameters(param);
        request.executeAsync();
    }

    @Override
    boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Returns whether the SDK claimed the request code, so LoginFragment can fall back to its
        // default handling.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
