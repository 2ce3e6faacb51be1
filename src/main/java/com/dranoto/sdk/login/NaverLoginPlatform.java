/*
 * Signs in through the Naver OAuth library using the client id, secret and name from the game
 * information, then fetches the user's profile to finish the login. login reuses a valid stored
 * token and goes straight to ProfileFetchTask. Otherwise it starts the library's login activity,
 * whose result comes back to NaverLoginCallback; that callback starts the same task or reports a
 * cancel or an error. The task calls the profile API off the main thread and, back on it, passes
 * id and email to loginWithIdentity or reports error 100 or 120.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login helper for LoginManager.NAVER, the case that LoginManagerImpl.createHelper maps to this
 * class.
 */
final class NaverLoginPlatform extends LoginHelper {

	/**
	 * Set by initNaverLogin; each init also rebuilds loginHandler for the current activity.
	 */
	private OAuthLogin oAuthLogin;
	private OAuthLoginHandler loginHandler;

	NaverLoginPlatform(HelperCallback callback) {
		super(LoginManager.NAVER, LoginManager.NAVER_NAME, callback);
	}

	@Override
	void login(BaseFragment fragment) {
		// Init failure has already been reported through notifyError inside initNaverLogin.
		if (!initNaverLogin(fragment.getActivity())) {
			resetUi();
			return;
		}

		// An existing valid token skips the interactive login
		if (OAuthLoginState.OK == oAuthLogin.getState(fragment.getActivity())) {
			new ProfileFetchTask().execute(this);
		} else {
			resetUi();
			loginInteractive(fragment);
		}
	}

	@Override
	void loginInteractive(BaseFragment fragment) {
		// Initializes again so loginHandler holds this fragment's activity.
		if (!initNaverLogin(fragment.getActivity()))
			return;

		oAuthLogin.startOauthLoginActivity(fragment.getActivity(), loginHandler);
	}

	@Override
	void logout(final Activity activity) {
		Logger.log("NaverLoginHelper", "do logout");
		signOut(activity);
		// signOut only ends the library's session; resetLoginState then clears the helper's own
		// state.
		resetLoginState();
	}

	@Override
	void signOut(Activity activity) {
		OAuthLogin.getInstance().logout(PangApplication.getApplication());
	}
	
	@Override
	boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// Nothing is consumed here, because the OAuth result is delivered to loginHandler instead.
		return false;
	}

	private boolean initNaverLogin(Activity activity) {
		// Relies on game information being loaded, which LoginManagerImpl.login checks before
		// opening the login screen.
		GetGameInformation.Data.NaverAuthValueObject naverAuth = AppSession.currentSession().getGameInformation().getNaverAuth();
		if (naverAuth == null) {
			notifyError(100, "init fail.");
			return false;
		}

		String clientId = naverAuth.getClientId();
		String clientSecret = naverAuth.getClientSecret();
		String clientName = naverAuth.getClientName();

		// All three values are required; any null one fails with code 100.
		if (clientId == null || clientSecret == null || clientName == null) {
			notifyError(100, "init fail.");
			return false;
		}

		oAuthLogin = OAuthLogin.getInstance();
		oAuthLogin.init(activity, clientId, clientSecret, clientName);
		loginHandler = new NaverLoginCallback(this, activity);

		return true;
	}

	private static final class NaverLoginCallback extends OAuthLoginHandler {

		private WeakReference<Activity> activityRef;
		private NaverLoginPlatform platform;

		private NaverLoginCallback(NaverLoginPlatform platform, Activity activity) {
			this.platform = platform;
			this.activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void run(boolean success) {
			// If the activity has been collected, the result is dropped and no callback fires.
			Activity activity = activityRef.get();
			if (activity == null)
				return;

			if (success) {
				new ProfileFetchTask().execute(platform);

			} else {
				OAuthErrorCode errorCode = platform.oAuthLogin.getLastErrorCode(activity);
				// A user cancel is reported as a cancel, not an error; other failures become code
				// 100 with the library code and description joined by " / ".
				if (errorCode == OAuthErrorCode.CLIENT_USER_CANCEL) {
					platform.notifyCancel();

				} else {
					String errorCodeString = errorCode.getCode();
					String errorDesc = platform.oAuthLogin.getLastErrorDesc(activity);
					platform.notifyError(100, errorCodeString + " / " + errorDesc);
				}
			}
		}
	}

	// Fetches the Naver profile (id and email) with the current access token
	private static final class ProfileFetchTask extends AsyncTask<NaverLoginPlatform, Void, String> {

		private NaverLoginPlatform platform;
		private boolean hasProfile;
		private String userId;
		private String email;

		@Override
		protected String doInBackground(NaverLoginPlatform... params) {
			platform = params[0];
			OAuthLogin oAuthLogin = OAuthLogin.getInstance();

			// Uses the activity remembered by LoginManagerImpl.login, which may be null.
			Activity activity = LoginManager.getInstance().getCurrentActivity();
			String accessToken = oAuthLogin.getAccessToken(activity);

			Logger.debug("NaverLoginHelper", "doInBackground");
			String content = OAuthLogin.getInstance().requestApi(activity, accessToken, "https://openapi.naver.com/v1/nid/me");
			// A null API response ends in onPostExecute as error 100 "content is null".
			if (content == null) {
				return null;
			}

			try {
				JSONObject jsonObject = new JSONObject(content);
				String message = jsonObject.getString("message");

				// A non-success message or unparsable JSON deletes the stored token, so the next
				// login is interactive; hasProfile stays false, so onPostExecute reports error 120
				// with the raw content.
				if (!"success".equals(message)) {
					OAuthLogin.getInstance().logoutAndDeleteToken(activity);
					return content;
				}

				JSONObject response = jsonObject.getJSONObject("response");

				userId = response.getString("id");
				email = response.getString("email");

			} catch (JSONException e) {
				OAuthLogin.getInstance().logoutAndDeleteToken(activity);
				e.printStackTrace();
				return content;
			}

			// Both id and email must be non-empty, so a profile without an email also fails with
			// 120.
			hasProfile = !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(email);

			return content;
		}

		@Override
		protected void onPostExecute(String content) {
			Logger.debug("NaverLoginHelper", "onPostExecute: " + content);
			if (content == null) {
				platform.notifyError(100, "content is null");

			} else {
				if (hasProfile) {
					platform.loginWithIdentity(userId, email);

				} else {
					platform.notifyError(120, content);
				}
			}
		}
	}
}
