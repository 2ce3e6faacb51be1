/*
 * Coordinates sign-in for the SDK: login checks that game information is loaded, remembers the
 * activity weakly and opens a LoginFragment for the chosen platform. Platform helpers are built
 * lazily by createHelper and cached per login type. They report back through notifyLogin,
 * notifyError and resetState, which store the user id, token and login type in AppSession and pass
 * the outcome to the registered LoginStateCallback. Logout and withdrawal use the saved login type
 * to pick the helper, and the dialog methods only ask for confirmation before calling them.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.ActivityNavigator;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.DebugFlags;
import com.dranoto.sdk.util.Logger;

import java.lang.ref.WeakReference;

class LoginManagerImpl extends LoginManager {
	
	private WeakReference<Activity> activityRef;
	
	private LoginStateCallback loginStateCallback;
	
	/**
	 * One helper per login type, keyed by the type constant and filled only by createHelper.
	 */
	private SparseArray<LoginHelper> platforms = new SparseArray<>();
	
	@Override
	public void setLoginStateCallback(LoginStateCallback callback) {
		loginStateCallback = callback;
	}
	
	@Override
	public boolean isLogin() {
		// Logged in means the current session holds login info; the saved login type is not
		// checked here.
		return AppSession.currentSession().getLoginInfo() != null;
	}
	
	@Override
	public void login(Activity activity, int loginType) {
		// Login needs the game information loaded by init; without it only a message dialog is
		// shown, with no debug log and no login screen.
		if (AppSession.currentSession().getGameInformation() == null) {
			DialogHelper.createBuilder()
					.setMessage(R.string.dialog_need_init_first_msg)
					.setPositiveButton(android.R.string.ok)
					.show(activity)
			;
			return;
		}
		
		// Debug flag 2 logs the requested type and the activity's key hash before the type is
		// checked.
		if (DebugFlags.isEnabled(2)) {
			new SDKLog.Builder(2, "login")
					.put("type", loginType)
					.put("keyHash", ActivityNavigator.getKeyHash(activity))
					.build().send(null)
			;
		}
		
		// NONE still gets the debug log above but opens no login screen.
		if (loginType == NONE) {
			return;
		}
		
		// Held weakly so the manager does not keep the activity alive; getCurrentActivity returns
		// null once it is collected.
		activityRef = new WeakReference<>(activity);
		LoginFragment.newInstance(activity, loginType).show(activity);
	}
	
	@Override
	public void logout(Activity activity) {
		// The saved login type is NONE when nobody is logged in, so there is nothing to sign out of.
		int loginType = AppSession.preferences().getLoginType();
		if (loginType == NONE) {
			return;
		}
		
		LoginHelper helper = createHelper(loginType, null);
		helper.logoutFromActivity(activity);
	}
	
	@Override
	public void showLogoutDialog(final Activity activity) {
		DialogHelper.createBuilder()
				.setMessage(R.string.dialog_logout_ask_msg)
				.setPositiveButton(R.string.logout)
				.setNegativeButton(android.R.string.cancel)
				.setButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the logout button acts; cancel or dismissal does nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							logout(activity);
						}
					}
				})
				.show(activity)
		;
	}
	
	@Override
	public void withdraw(final Activity activity, final OnWithdrawCallback callback) {
		// The request runs asynchronously, and the captured activity is used for logout when the
		// response arrives.
		new Withdraw(false).send(new Request.OnRequestListener<Withdraw>() {
			@Override
			public void onResponse(Withdraw res) {
				// A response that reports no success goes to onError.
				if (res.isSuccess()) {
					// The callback returns true when it handles the logout itself
					if (!callback.onWithdraw()) {
						logout(activity);
					}
				} else {
					callback.onError(res.getErrorCode(), res.getErrorMessage());
				}
			}
			
			@Override
			public void onFailure(Withdraw res) {
				callback.onError(res.getErrorCode(), res.getErrorMessage());
			}
		});
	}
	
	@Override
	public void showWithdrawDialog(final Activity activity, final OnWithdrawCallback callback) {
		DialogHelper.createBuilder()
				.setTitle(R.string.withdraw_account)
				.setMessage(R.string.dialog_withdraw_ask_msg)
				.setPositiveButton(R.string.withdraw_account)
				.setNegativeButton(android.R.string.cancel)
				.setButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							withdraw(activity, callback);
						}
					}
				})
				.show(activity)
		;
	}
	
	@Override
	Activity getCurrentActivity() {
		// Null before the first login call and after the activity has been garbage collected.
		return (activityRef == null) ? null : activityRef.get();
	}
	
	void setUserId(String userId) {
		AppSession.currentSession().setUserId(userId);
	}
	
	@Override
	int getLoginType() {
		return AppSession.preferences().getLoginType();
	}
	
	// Helpers are cached per platform; a cached one only gets the new callback
	@Override
	LoginHelper createHelper(int type, LoginHelper.HelperCallback callback) {
		LoginHelper helper = platforms.get(type);
		// The first request for a type builds the helper with this callback and caches it; GOOGLE,
		// FACE_BOOK and NAVER are the handled types.
		if (helper == null) {
			switch (type) {
				case GOOGLE: {
					helper = new GoogleLoginHelper(callback);
				} break;
				
				case FACE_BOOK: {
					helper = new FacebookLoginHelper(callback);
				} break;

				case NAVER: {
					helper = new NaverLoginPlatform(callback);
				}
			}
			
			platforms.put(type, helper);
		} else {
			helper.setCallback(callback);
		}
		
		return helper;
	}
	
	@Override
	void notifyLogin(int loginType, String sessionToken, String userId) {
		// Debug flag 4096 logs each successful login with its type.
		if (DebugFlags.isEnabled(4096)) {
			new SDKLog.Builder(4096, "onLogin")
					.put("type", loginType)
					.build().send(null)
			;
		}
		
		// While the first-login flag is set, only First_Login is sent and the flag is cleared; the
		// Facebook and Firebase login events are sent only on later logins.
		if (AppSession.preferences().isFirstLogin()) {
			AppSession.preferences().setFirstLoginDone();
			
			PangSdk.getInstance().notifyEvent("First_Login", null);
			
		} else {
			if (FacebookSdk.isInitialized()) {
				AppEventsLogger.newLogger(PangApplication.getApplication()).logEvent("Login", null);
			}
			
			try {
				// getCurrentActivity may be null or Firebase may throw, so any exception is logged
				// and the login still completes.
				FirebaseAnalytics.getInstance(getCurrentActivity()).logEvent("login", null);
			} catch (Exception ex) {
				Logger.error("LoginManager", "firebase logEvent login fail.");
				ex.printStackTrace();
			}
		}
		
		// The session and saved login type are updated before the state callback runs, so the
		// callback already sees the new user; onLoginCompleted runs last.
		setUserId(userId);
		AppSession.currentSession().setUserToken(sessionToken);
		AppSession.preferences().setLoginType(loginType);
		if (loginStateCallback != null)
			loginStateCallback.onLogin(userId);

		AppSession.currentSession().onLoginCompleted();
	}
	
	@Override
	void resetState() {
		// Setting NONE makes a later logout return early.
		setUserId(null);
		AppSession.preferences().setLoginType(NONE);
		if (loginStateCallback != null)
			loginStateCallback.onLogout();
	}
	
	@Override
	void notifyError(String platformName, int code, String reason) {
		// For example, reason "init fail." gives "login fail [<platform>, init fail.]", and this
		// wrapped text, not the raw reason, goes to the callback.
		String errorMsg = "login fail [" + platformName + ", " + reason + "]";
		Logger.log("LoginManager", errorMsg);
		
		// Debug flag 8192 logs the platform name, code and raw reason.
		if (DebugFlags.isEnabled(8192)) {
			new SDKLog.Builder(8192, "onLoginError")
					.put("platformName", platformName)
					.put("code", code)
					.put("reason", reason)
					.build().send(null)
			;
		}

		if (loginStateCallback != null) {
			loginStateCallback.onError(code, errorMsg);
		}
	}
}
