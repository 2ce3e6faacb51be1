/**
 * Stand-in for Facebook Login. The sign-in screen is an activity started for result with
 * ACTION_LOGIN and REQUEST_CODE (no such activity exists; the run's screen, e.g. a test,
 * supplies the result, which reaches the registered callback through CallbackManager).
 * Result data naming EXTRA_USER_ID (and EXTRA_EMAIL) signs that user in: a new current
 * AccessToken, then onSuccess. EXTRA_ERROR gives onError with that message; anything else
 * (RESULT_CANCELED, no data, no user id) is onCancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0x4642;
    public static final String EXTRA_USER_ID = "facebook_user_id";
    public static final String EXTRA_EMAIL = "facebook_email";
    public static final String EXTRA_ERROR = "facebook_error";

    private static final String TAG = "FacebookLogin";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManager.Impl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
                return true;
            }
        });
    }

    /**
     * The permissions are only logged. Unlike the Facebook SDK, this stub requests none, and the
     * token it later makes records none.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions: app " + FacebookSdk.getApplicationId() + " " + permissions);
        fragment.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /**
     * Unlike the Facebook SDK, whose logOut also clears the current Profile, this stub clears only
     * the current access token.
     */
    public void logOut() {
        Log.i(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (error != null) {
            Log.i(TAG, "login error: " + error);
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(userId)) {
            Log.i(TAG, "login cancelled");
            callback.onCancel();
        } else {
            JSONObject profile = new JSONObject();
            try {
                profile.put("id", userId).putOpt("email", data.getStringExtra(EXTRA_EMAIL));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return;
            }
            AccessToken token = new AccessToken(FacebookSdk.getApplicationId(), userId, profile);
            AccessToken.setCurrentAccessToken(token);
            Log.i(TAG, "logged in: " + profile);
            callback.onSuccess(new LoginResult(token));
        }
    }
}
