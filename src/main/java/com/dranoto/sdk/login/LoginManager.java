/*
 * Holds the login type codes, provider names and error codes the helpers and LoginFragment share,
 * plus the single LoginManager they call. The methods here only return NONE, null or false and do
 * nothing, so login behaviour comes from the LoginManagerImpl held by the instance.
 */
package com.dranoto.sdk.login;

import android.app.Activity;

import com.dranoto.sdk.util.AppSession;

public class LoginManager extends AppSession {
    /**
     * The type codes are distinct powers of two, for example GOOGLE plus NAVER equals 5 with no
     * overlap.
     */
    public static final int NONE = 0;
    public static final int GOOGLE = 1;
    public static final int FACE_BOOK = 2;
    public static final int NAVER = 4;

    public static final String GUEST_NAME = "guest";
    public static final String GOOGLE_NAME = "google";
    public static final String FACE_BOOK_NAME = "facebook";
    public static final String NAVER_NAME = "naver";

    /**
     * Set here because helpers report them through notifyError and onBlocked, and LoginFragment
     * switches on them.
     */
    public static final int ERROR_WITHDRAW = 400;
    public static final int ERROR_BLOCK = 500;

    public abstract static class LoginStateCallback {
        public abstract void onLogin(String id);
        public abstract void onLogout();
        public abstract void onError(int errorCode, String errorMsg);
    }

    public interface OnWithdrawCallback {
        boolean onWithdraw();
        void onError(int errorCode, String errorMsg);
    }

    protected LoginManager() {
    }

    public static LoginManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily and once under the JVM's class-loading guarantees.
     */
    private static class InstanceHolder {
        private static final LoginManager INSTANCE = new LoginManagerImpl();
    }

    public boolean isLogin() { return false; }
    int getLoginType() { return NONE; }
    Activity getCurrentActivity() { return null; }
    void notifyLogin(int loginType, String sessionToken, String userId) {}
    void notifyError(String providerName, int errorCode, String errorMsg) {}

    public void login(Activity activity, int loginType) {}
    LoginHelper createHelper(int loginType, LoginHelper.HelperCallback callback) { return null; }
    public void logout(Activity activity) {}
    void resetState() {}

    public void setLoginStateCallback(LoginStateCallback callback) {}
    public void showLogoutDialog(Activity activity) {}
    public void withdraw(Activity activity, final OnWithdrawCallback callback) {}
    public void showWithdrawDialog(Activity activity, OnWithdrawCallback callback) {}
}
