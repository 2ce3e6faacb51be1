/**
 * Stand-in for the Naver login SDK (OAuthLogin). startOauthLoginActivity adds a headless
 * ScreenFragment to the activity, which starts the sign-in screen for result with ACTION_LOGIN
 * and REQUEST_CODE (no such activity exists; the run's screen, e.g. a test, supplies the
 * result). Result data naming EXTRA_ID (and EXTRA_EMAIL) signs that user in with a new access
 * token; EXTRA_ERROR fails with UNSPECIFIED_ERROR and that text; anything else (RESULT_CANCELED,
 * no data, no id) is CLIENT_USER_CANCEL. The handler is then told on the main thread.
 * requestApi serves the profile URL from what the sign-in named (no email: none in the answer).
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OAuthLogin {
    public static final String ACTION_LOGIN = "com.nhn.android.naverlogin.LOGIN";
    public static final int REQUEST_CODE = 0x4e4c;
    public static final String EXTRA_ID = "naver_id";
    public static final String EXTRA_EMAIL = "naver_email";
    public static final String EXTRA_ERROR = "naver_error";
    public static final String PROFILE_URL = "https://openapi.naver.com/v1/nid/me";

    private static final String TAG = "NaverOAuthLogin";

    private static OAuthLogin instance;

    private String clientId;
    /**
     * Held in memory only, so each process starts signed out, unlike the Naver login SDK, which
     * keeps its token across restarts.
     */
    private String accessToken;
    private String profileId;
    private String profileEmail;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc;
    private OAuthLoginHandler pendingHandler;

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    /**
     * clientSecret is ignored here, where the SDK needs it to ask the server for tokens.
     */
    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        Log.i(TAG, "init: client " + clientId + " (" + clientName + ")");
    }

    public synchronized OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return accessToken == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        synchronized (this) {
            pendingHandler = handler;
        }
        Log.i(TAG, "startOauthLoginActivity: client " + clientId);
        activity.getFragmentManager().beginTransaction().add(new ScreenFragment(), TAG).commit();
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    /** Only the profile URL is served; any other URL answers null. */
    public String requestApi(Context context, String token, String url) {
        // Answered from memory with no network call, unlike the SDK, which sends the request with
        // the token to the given URL.
        Log.i(TAG, "requestApi: " + url);
        if (!PROFILE_URL.equals(url)) {
            return null;
        }
        try {
            synchronized (this) {
                if (accessToken == null || !accessToken.equals(token)) {
                    return new JSONObject().put("resultcode", "024")
                            .put("message", "Authentication failed").toString();
                }
                JSONObject response = new JSONObject().put("id", profileId).putOpt("email", profileEmail);
                return new JSONObject().put("resultcode", "00").put("message", "success")
                        .put("response", response).toString();
            }
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized void logout(Context context) {
        Log.i(TAG, "logout");
        accessToken = null;
        profileId = null;
        profileEmail = null;
    }

    /**
     * Always true with no server call, unlike the SDK, which revokes the token on the server and
     * answers false when that fails.
     */
    public synchronized boolean logoutAndDeleteToken(Context context) {
        logout(context);
        return true;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    private void onScreenResult(int resultCode, Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        boolean success = false;
        OAuthLoginHandler handler;
        synchronized (this) {
            if (error != null) {
                lastErrorCode = OAuthErrorCode.UNSPECIFIED_ERROR;
                lastErrorDesc = error;
            } else if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(id)) {
                lastErrorCode = OAuthErrorCode.CLIENT_USER_CANCEL;
                lastErrorDesc = "user cancelled";
            } else {
                lastErrorCode = OAuthErrorCode.NONE;
                lastErrorDesc = null;
                accessToken = UUID.randomUUID().toString();
                profileId = id;
                profileEmail = data.getStringExtra(EXTRA_EMAIL);
                success = true;
            }
            handler = pendingHandler;
            pendingHandler = null;
        }
        Log.i(TAG, "sign-in " + (success ? "of " + id : lastErrorCode.getCode()));
        if (handler != null) {
            handler.sendEmptyMessage(success ? 1 : 0);
        }
    }

    /** Starts the sign-in screen for result on behalf of OAuthLogin, then goes away. */
    public static final class ScreenFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            OAuthLogin.getInstance().onScreenResult(resultCode, data);
        }
    }
}
