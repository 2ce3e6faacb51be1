/*
 * Shows the login screen, picks a provider helper and turns the helper's callbacks into UI
 * changes, dialogs and LoginManager notifications. When LoginManager already reports a login type,
 * the fragment starts that provider's non-interactive login at once; otherwise it shows the
 * provider buttons and starts an interactive login on a click. The single helperCallback reads the
 * loginHelper field, which is replaced each time a provider is chosen. Activity results go to the
 * current helper first, and destroying the view releases it so late responses are dropped.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.view.BackPressController;
import com.dranoto.sdk.view.LoginSelectView;

public class LoginFragment extends BaseFragment {
    private BackPressController loadingView;
    private View loginSelectLayout;
    private LoginSelectView loginSelectView;
    private View closeButton;

    /**
     * Replaced on each provider choice; it is the helper whose type and provider name
     * helperCallback reports.
     */
    private LoginHelper loginHelper;
    /**
     * Built in onCreateContentView, so it must exist before onActivityCreated or a button click
     * creates a helper.
     */
    private LoginHelper.HelperCallback helperCallback;
    /**
     * Set only by newInstance and handed to LoginSelectView.setButtons to pick which provider
     * buttons appear.
     */
    private int loginButtons;

    @Override @Nullable public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        // The layout comes from the theme attribute layout_login, so each theme can supply its own
        // login layout.
        final TypedValue typedValue = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(
                R.attr.layout_login, typedValue, true);
        final View view = inflater.inflate(typedValue.resourceId, container, false);

        closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeFragment(); }
        });

        loginSelectLayout = view.findViewById(R.id.loginSelectLayout);
        loginSelectView = view.findViewById(R.id.loginSelect);

        helperCallback = new LoginHelper.HelperCallback() {
            // The buttons are disabled for every provider, but the loading view is skipped for
            // Facebook. Every method here returns false, so loginWithIdentity goes on to send the
            // server request.
            @Override boolean onLoginStart() {
                loginSelectView.setEnabled(false);
                if (loginHelper != null && loginHelper.getType() == LoginManager.FACE_BOOK) {
                    return false;
                }
                showLoading();
                return false;
            }

            @Override boolean onAccountReceived(final String id, final String email) {
                showLoading();
                Logger.verbose("LoginFragment", "onLogin: type=" + loginHelper.getProviderName() + " / id=" + id + " / email=" + email);
                Logger.debug("LoginFragment", "onLogin: type=" + loginHelper.getProviderName());
                return false;
            }

            @Override boolean onLoginSuccess(String userToken, String email) {
                closeFragment();
                LoginManager.getInstance().notifyLogin(loginHelper.getType(), userToken, email);
                return false;
            }

            // Clears the saved login type and the session's user id and token, so no stale
            // identity survives a failed or reset login.
            @Override boolean onReset() {
                getPreferences().setLoginType(LoginManager.NONE);
                getSession().setUserId(null);
                getSession().setUserToken(null);
                return false;
            }

            // Re-enables the buttons so the user can choose again after cancelling.
            @Override boolean onCancel() {
                loginSelectView.setEnabled(true);
                hideLoading();
                Logger.debug("LoginFragment", "onCancel: login");
                return false;
            }

            // Used when the server rejects a login: shows the server's own message, and reports
            // the error and closes only when the dialog button is pressed.
            @Override boolean onErrorMessage(final int errorStatus, final String errorMessage) {
                DialogHelper.createBuilder()
                        .setMessage(errorMessage)
                        .setButtonListener(new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                LoginManager.getInstance().notifyError(loginHelper.getProviderName(), errorStatus, errorMessage);
                                closeFragment();
                            }
                        })
                        .show(getActivity());
                return false;
            }

            // Maps the status to a dialog: 400 closes quietly, 500 shows the blocked title with
            // the memo, 100 and 300 show the general error, 120 its own message, and 0 the network
            // error. Other codes show nothing but still clear state and notify.
            @Override boolean onError(final int errorStatus, final String errorMessage) {
                hideLoading();
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        closeFragment();
                    }
                };
                switch(errorStatus) {
                    case LoginManager.ERROR_WITHDRAW:
                        closeFragment();
                        break;
                    case LoginManager.ERROR_BLOCK:
                        DialogHelper.createBuilder()
                                .setTitle(R.string.account_block).setMessage(errorMessage)
                                .setButtonListener(listener)
                                .show(getActivity());
                        break;
                    case 100:
                        DialogHelper.createBuilder()
                                .setMessage(R.string.dialog_login_error_msg)
                                .setButtonListener(listener)
                                .show(getActivity());
                        break;
                    case 120:
                        DialogHelper.createBuilder()
                                .setMessage(R.string.dialog_login_error_msg_mission_value)
                                .setButtonListener(listener)
                                .show(getActivity());
                        break;
                    case 300:
                        DialogHelper.createBuilder()
                                .setMessage(R.string.dialog_login_error_msg)
                                .setButtonListener(listener)
                                .show(getActivity());
                        break;
                    case 0:
                        DialogHelper.showNetworkError(getActivity(), listener);
                        break;
                }
                // Status 0 comes from a request failure, so the saved login is kept for a later
                // retry; every other status clears it.
                if (errorStatus != 0) {
                    getPreferences().setLoginType(LoginManager.NONE);
                    getSession().setUserId(null);
                    getSession().setUserToken(null);
                }
                // Runs at once, while the dialogs report only when dismissed, through
                // closeFragment.
                LoginManager.getInstance().notifyError(loginHelper.getProviderName(), errorStatus, errorMessage);
                return false;
            }
        };
        return view;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved login type means the user logged in before, so that provider's non-interactive
        // login runs with the loading view shown.
        final int loginType = LoginManager.getInstance().getLoginType();
        if (loginType != LoginManager.NONE) {
            showLoading();
            loginHelper = LoginManager.getInstance().createHelper(loginType, helperCallback);
            loginHelper.startLogin(this);
        } else {
            showLoginButtons();
        }
    }

    void showLoading() {
        // BackPressController.create may return null, so the view is created lazily and checked
        // before each use; hideLoading does the same.
        if (loadingView == null) {
            loadingView = BackPressController.create(getActivity());
        }
        if (loadingView != null) {
            loadingView.show();
        }
    }

    void hideLoading() {
        if (loadingView == null) {
            loadingView = BackPressController.create(getActivity());
        }
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    void showLoginButtons() {
        loginSelectLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        // loginButtons is zero unless newInstance set it, and the listener dispatches on the
        // clicked button's view id.
        loginSelectView.setButtons(loginButtons);
        loginSelectView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.loginGoogle) {
                    loginWithGoogle();
                } else if (id == R.id.loginFaceBook) {
                    loginWithFacebook();
                } else if (id == R.id.loginNaver) {
                    loginWithNaver();
                }
            }
        });
        loginSelectView.setEnabled(true);
    }

    /**
     * loginButtons is stored straight on the instance, not in fragment arguments.
     */
    static LoginFragment newInstance(Activity activity, int loginButtons) {
        final LoginFragment fragment = FragmentHelper.create(activity, LoginFragment.class);
        fragment.loginButtons = loginButtons;
        return fragment;
    }

    /**
     * Each provider method creates a fresh helper with the shared callback and always starts the
     * interactive login.
     */
    private void loginWithGoogle() {
        loginHelper = LoginManager.getInstance().createHelper(LoginManager.GOOGLE, helperCallback);
        loginHelper.startInteractiveLogin(this);
    }

    private void loginWithFacebook() {
        loginHelper = LoginManager.getInstance().createHelper(LoginManager.FACE_BOOK, helperCallback);
        loginHelper.startInteractiveLogin(this);
    }

    private void loginWithNaver() {
        loginHelper = LoginManager.getInstance().createHelper(LoginManager.NAVER, helperCallback);
        loginHelper.startInteractiveLogin(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The current helper gets first claim on the result; unclaimed results fall through to the
        // fragment's default handling.
        if (loginHelper != null && loginHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        hideLoading();

        // release drops the callback and cancels pending requests, so nothing can touch this
        // fragment after its view is gone.
        if (loginHelper != null) loginHelper.release();
    }
}
