/*
 * Covers login paths through LoginManager and the bridge, in name order. The first two tests need
 * a process where PangSdk has no game information and the bridge has not started. JUnit makes a
 * new instance per test, so main is null at the start of each one. openLogin and naverLogin
 * therefore start the game through the launcher on first use. answer delivers a provider's result
 * to main. signInGoogle waits for either a dialog or a finished login, so each test checks
 * whichever came.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.nhn.android.naverlogin.OAuthLogin;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

/**
 * Login before init and the bridge's start, the login error paths, and Naver login. The first two
 * tests run before anything else in this process initialised PangSdk or the bridge; every test
 * ends logged out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginCasesTest extends Host {
    @Test
    public void a_loginWithoutGameInformationAsksForInit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no init yet, the login shows a "not ready" dialog instead of the login screen.
        LoginManager.getInstance().login(activity, 3);
        assertNull(shown(activity, LoginFragment.class));
        assertTrue(texts(shown(activity, MessageDialogFragment.class).getView()).contains("not ready"));
    }

    @Test
    public void b_bridgeStartsOnInitialisedSdk() {
        Locale device = Locale.getDefault();
        try {
            // The Simplified Chinese default locale at start gives the language zh_CN. A
            // MainActivity built later under the US locale reports ko.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertFalse(GamePlatformSdk.initDone);
            startGame(true);
            assertTrue(GamePlatformSdk.initDone);
            assertEquals("zh_CN", PangSdk.getInstance().getLanguage());
            // Starting the game tracks o_appstart as the latest Adjust event.
            assertEquals("o_appstart", Adjust.getTrackedEvents().get(Adjust.getTrackedEvents().size() - 1).getEventToken());
            Locale.setDefault(Locale.US);
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("ko", PangSdk.getInstance().getLanguage());
        } finally {
            // The device locale is restored even on failure, so later tests do not inherit it.
            Locale.setDefault(device);
        }
    }

    @Test
    public void c_blockedAccountShowsTheMemo() {
        // The server answers this Google account with the blocked status and its memo. The dialog
        // shows that memo as its message.
        server.setAccountStatus("google", "g-7", "blocked", "used a cheat tool");
        LoginFragment login = openLogin();
        signInGoogle(login, "g-7");
        MessageDialogFragment dialog = shown(main, MessageDialogFragment.class);
        assertEquals("[Account blocked] [used a cheat tool] [OK] ", texts(dialog.getView()));
        click(dialog, R.id.buttonPositive);
        // Dismissing the blocked dialog closes the login screen too.
        assertNull(shown(main, LoginFragment.class));
    }

    @Test
    public void d_cancelledSignInShowsTheButtonsAgain() {
        LoginFragment login = openLogin();
        click(login, R.id.loginFaceBook);
        answer(com.facebook.login.LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        // A cancelled Facebook sign-in re-enables the buttons, so a second attempt can succeed.
        assertTrue(login.getView().findViewById(R.id.loginGoogle).isEnabled());
        click(login, R.id.loginFaceBook);
        answer(com.facebook.login.LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra(com.facebook.login.LoginManager.EXTRA_USER_ID, "fb-5")
                .putExtra(com.facebook.login.LoginManager.EXTRA_EMAIL, "bo@example.com"));
        waitFor(() -> LoginManager.getInstance().isLogin());
        assertEquals("facebook", server.lastBody("/login").optString("provider"));
    }

    @Test
    public void e_serverRefusalShowsItsMessageAndReportsTheError() {
        // /login answers with an error, and the dialog shows the server's message. LoginManager
        // logs the provider and the message.
        server.setError("/login", 503, "under maintenance");
        LoginFragment login = openLogin();
        signInGoogle(login, "g-8");
        MessageDialogFragment dialog = shown(main, MessageDialogFragment.class);
        assertTrue(texts(dialog.getView()).contains("under maintenance"));
        click(dialog, R.id.buttonPositive);
        assertNull(shown(main, LoginFragment.class));
        assertTrue(ShadowLog.getLogsForTag("LoginManager").stream()
                .anyMatch(log -> log.msg.equals("login fail [google, under maintenance]")));
    }

    @Test
    public void f_withdrawnAccountIsRestoredOrLeft() throws Exception {
        server.setAccountStatus("google", "g-9", "withdraw", null);
        signInGoogle(openLogin(), "g-9");
        // The negative button leaves the account withdrawn and closes the login.
        click(shown(main, MessageDialogFragment.class), R.id.buttonNegative);
        assertNull(shown(main, LoginFragment.class));
        assertEquals("withdraw", server.getAccount("google", "g-9").getString("status"));

        signInGoogle(openLogin(), "g-9");
        MessageDialogFragment dialog = shown(main, MessageDialogFragment.class);
        assertTrue(texts(dialog.getView()).contains("[Restore account]"));
        // The positive button restores the account through /recover with the signed-in email, and
        // the login then completes.
        click(dialog, R.id.buttonPositive);
        waitFor(() -> LoginManager.getInstance().isLogin());
        assertEquals("g-9@example.com", server.lastBody("/recover").getString("email"));
        assertEquals("normal", server.getAccount("google", "g-9").getString("status"));
    }

    @Test
    public void g_naverProfileWithoutEmailIsError120() {
        naverLogin();
        // The Naver result has an id but no email.
        answer(OAuthLogin.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(OAuthLogin.EXTRA_ID, "nv-1"));
        assertTrue(texts(await(main, MessageDialogFragment.class).getView()).contains("no email"));
    }

    @Test
    public void h_naverLogin() {
        naverLogin();
        answer(OAuthLogin.ACTION_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra(OAuthLogin.EXTRA_ID, "nv-2").putExtra(OAuthLogin.EXTRA_EMAIL, "cy@example.com"));
        waitFor(() -> LoginManager.getInstance().isLogin());
        JSONObject body = server.lastBody("/login");
        // The three body fields are joined so one comparison checks them all.
        assertEquals("naver nv-2 cy@example.com", body.optString("provider") + " " + body.optString("id") + " " + body.optString("email"));
    }

    /** The game's login: the screen with the buttons of mask 3. */
    private LoginFragment openLogin() {
        if (main == null) startGame(true);
        PlatformHelper.getBridge()._QdopenLogin();
        return await(main, LoginFragment.class);
    }

    private void naverLogin() {
        if (main == null) startGame(true);
        // The NAVER mask shows only the Naver button, with Google hidden.
        LoginManager.getInstance().login(main, LoginManager.NAVER);
        LoginFragment login = shown(main, LoginFragment.class);
        assertEquals(View.GONE, login.getView().findViewById(R.id.loginGoogle).getVisibility());
        click(login, R.id.loginNaver);
    }

    private void signInGoogle(LoginFragment login, String id) {
        click(login, R.id.loginGoogle);
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, id + "@example.com"));
        // Returns on either outcome: a dialog (blocked, refused or withdrawn) or a completed
        // login.
        waitFor(() -> shown(main, MessageDialogFragment.class) != null || LoginManager.getInstance().isLogin());
    }

    /** The sign-in screen's result, as the provider's screen would give it. */
    private void answer(String action, int resultCode, Intent data) {
        // A fresh intent with only the provider's action is given as the request. Idling then runs
        // the SDK's handling of the result.
        shadowOf(main).receiveResult(new Intent(action), resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
