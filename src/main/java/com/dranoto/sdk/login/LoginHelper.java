/*
 * Base class for provider helpers that turns a provider identity into a server session and reports
 * every outcome through one HelperCallback. Subclasses get an id and email from their provider and
 * call loginWithIdentity, which sends a RequestLogin; handleLoginStatus then branches on the
 * server's status into success, account recovery, block or error. The notify methods all do
 * nothing once release has cleared the callback, which is how a closed screen stops receiving
 * events.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.network.vo.RequestRecover;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.Logger;

public abstract class LoginHelper extends AppSession {
    /**
     * Returns a flag; onAccountReceived returning true stops the server login, while the other
     * return values are ignored here.
     */
    abstract static class HelperCallback {
        abstract boolean onLoginStart();
        abstract boolean onLoginSuccess(String userToken, String email);
        abstract boolean onAccountReceived(String id, String email);
        abstract boolean onReset();
        abstract boolean onErrorMessage(int errorStatus, String errorMessage);
        abstract boolean onError(int errorStatus, String errorMessage);
        abstract boolean onCancel();
    }

    private HelperCallback callback;

    /**
     * Kept only so release can cancel the requests in flight; each one clears itself when its own
     * response arrives.
     */
    private RequestLogin loginRequest;
    private RequestRecover recoverRequest;

    private String providerName;
    private int type;


    LoginHelper(int type, String providerName, HelperCallback callback) {
        this.type = type;
        this.providerName = providerName;
        this.callback = callback;
    }

    /**
     * onLoginStart always runs before the provider's work, so the UI is locked before any callback
     * can arrive.
     */
    void startLogin(BaseFragment fragment) {
        if (callback != null) callback.onLoginStart();
        login(fragment);
    }

    void startInteractiveLogin(BaseFragment fragment) {
        if (callback != null) callback.onLoginStart();
        loginInteractive(fragment);
    }

    void logoutFromActivity(Activity activity) {
        logout(activity);
    }

    String getProviderName() {
        return providerName;
    }

    int getType() {
        return type;
    }

    void setCallback(HelperCallback callback) {
        this.callback = callback;
    }

    abstract void login(BaseFragment fragment);
    abstract void loginInteractive(BaseFragment fragment);

    abstract void logout(Activity activity);
    /**
     * Does nothing by default; subclasses override it to drop the provider's own session, which
     * the status branches below rely on.
     */
    void signOut(final Activity activity) {
    }

    protected void loginWithIdentity(final String id, final String email) {
        if (callback == null) return;
        // Returning true lets the callback take over the identity and skip the server request.
        if (callback.onAccountReceived(id, email)) return;
        requestLogin(id, email);
    }

    void requestLogin(final String id, final String email) {
        loginRequest = new RequestLogin(getProviderName(), id, email);
        loginRequest.send(new Request.OnRequestListener<RequestLogin>() {
            @Override
            public void onResponse(final RequestLogin request) {
                // The identity check stops an older response from clearing a newer request started
                // afterwards.
                if (loginRequest == request) loginRequest = null;
                // Any response with a result goes to status handling even if it also has an error
                // message, which is only logged.
                if (request.isSuccess() && request.getResult() != null) {
                    handleLoginStatus(request.getResult().getStatus(),
                            request.getResult().getEmail(),
                            request.getResult().getUserToken(),
                            request.getResult().getMemo(),
                            request.getResult().isLinked());
                    if (request.getErrorMessage() != null) {
                        Logger.debug("LoginHelper", "onLogin Error Response: " + request.getErrorMessage());
                    }
                    return;
                }

                // A rejected login logs out of the provider and resets LoginManager before the
                // server's error is shown.
                final Activity activity = LoginManager.getInstance().getCurrentActivity();
                logoutFromActivity(activity);
                if (callback == null) return;
                callback.onErrorMessage(request.getErrorCode(), request.getErrorMessage());
            }

            @Override
            public void onFailure(RequestLogin request) {
                if (loginRequest == request) loginRequest = null;
                // A transport failure is reported as status 0, which the fragment treats as a
                // network error.
                notifyError(0, null);
            }
        });
    }

    /**
     * Status is compared ignoring case. Every status but normal signs out of the provider first,
     * for example blocked leads to onBlocked with the memo, and an unknown status such as
     * "pending" becomes error 300 with the status as message.
     */
    void handleLoginStatus(String status, String email,
                           String userToken, String memo,
                           boolean kakaoLinked) {
        if ("normal".equalsIgnoreCase(status)) {
            notifySuccess(userToken, email);
        } else if ("withdraw".equalsIgnoreCase(status)) {
            signOut(LoginManager.getInstance().getCurrentActivity());
            showRecoverDialog(kakaoLinked, email);
        } else if ("blocked".equalsIgnoreCase(status)) {
            signOut(LoginManager.getInstance().getCurrentActivity());
            onBlocked(memo);
        } else {
            signOut(LoginManager.getInstance().getCurrentActivity());
            notifyError(300, status);
        }
    }

    void showRecoverDialog(boolean linked, final String email) {
        final Activity activity = LoginManager.getInstance().getCurrentActivity();
        DialogHelper.showWithdraw(activity, linked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button asks the server to restore the withdrawn account; any
                // other button reports ERROR_WITHDRAW.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    recoverRequest = new RequestRecover(email);
                    recoverRequest.send(new Request.OnRequestListener<RequestRecover>() {
                        @Override
                        public void onResponse(RequestRecover request) {
                            if (recoverRequest == request) recoverRequest = null;
                            if (request.isSuccess() && request.getResult() != null) {
                                // The restored account goes back through status handling, so a
                                // successful restore ends in notifySuccess; linked is false
                                // because a restore result carries no link flag.
                                handleLoginStatus(request.getResult().getStatus(), request.getResult().getEmail(),
                                        request.getResult().getUserToken(), request.getResult().getMemo(),
                                        false);
                                return;
                            }
                            if (callback == null) return;
                            callback.onErrorMessage(request.getErrorCode(), request.getErrorMessage());
                        }

                        @Override
                        public void onFailure(RequestRecover request) {
                            if (recoverRequest == request) recoverRequest = null;
                            notifyError(0, null);
                        }
                    });
                } else {
                    notifyError(LoginManager.ERROR_WITHDRAW, null);
                }
            }
        });
    }

    /**
     * A block reaches the callback as ERROR_BLOCK with the server memo as the message.
     */
    void onBlocked(String memo) {
        if (callback == null) return;
        callback.onError(LoginManager.ERROR_BLOCK, memo);
    }

    abstract boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    protected void notifySuccess(String userToken, String email) {
        if (callback == null) return;
        callback.onLoginSuccess(userToken, email);
    }

    protected void notifyError(int errorStatus, String errorMessage) {
        if (callback == null) return;
        callback.onError(errorStatus, errorMessage);
    }

    protected void resetUi() {
        if (callback == null) return;
        callback.onReset();
    }

    protected void notifyCancel() {
        if (callback == null) return;
        callback.onCancel();
    }

    protected void resetLoginState() {
        LoginManager.getInstance().resetState();
    }

    /**
     * Clearing the callback first makes every later notify call and response handler stop at its
     * null check.
     */
    protected void release() {
        callback = null;
        if (loginRequest != null) {
            loginRequest.cancel();
            loginRequest = null;
        }
        if (recoverRequest != null) {
            recoverRequest.cancel();
            recoverRequest = null;
        }
    }
}
