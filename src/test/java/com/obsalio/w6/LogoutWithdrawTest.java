/*
 * Checks that each way of logging out ends both the SDK session and the Google sign-in and raises
 * the engine's relogin count by one, and that withdraw marks the server account and reports
 * through OnWithdrawCallback. Every test begins from a game started by the @Before method. Each
 * logout entry runs in turn after a fresh login of the same Google user. The seen field carries
 * the callback's outcome to the test, which polls it with waitFor.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.customer_service.CsFragment;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.naver.glink.android.sdk.Glink;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Logout from every entry, and withdraw and isLogin, each from a game logged in with Google. */
public class LogoutWithdrawTest extends Host {
    /**
     * volatile so that a write made from a callback thread is visible to the polling test; null
     * means no callback has run yet.
     */
    private volatile String seen;

    @Before
    public void start() {
        startGame(true);
    }

    @Test
    public void everyLogoutEntrySignsOutAndAsksTheEngineToRelogin() throws Exception {
        // The four entries, in order: the engine's logout call, the Lua function, the logout
        // dialog's positive button, and the customer-service screen's logout button followed by
        // its confirm dialog.
        List<Runnable> entries = Arrays.asList(
                () -> bridge._Qdlogout(""),
                () -> bridge._QdCallSdkFuncFromLua("openLogoutActivity", "", ""),
                () -> {
                    LoginManager.getInstance().showLogoutDialog(main);
                    click(shown(main, MessageDialogFragment.class), R.id.buttonPositive);
                },
                () -> {
                    PangSdk.getInstance().showCustomerServiceCenter(main);
                    click(shown(main, CsFragment.class), R.id.btnLogout);
                    click(shown(main, MessageDialogFragment.class), R.id.buttonPositive);
                });
        for (int i = 0; i < entries.size(); i++) {
            login("g-1");
            if (i == 0) {
                // Only the first entry sets user info, which leads to a /channel/in post, so only
                // that entry has a channel to leave afterwards.
                bridge._QdsetUserInfo(1, 7, 1, "u-1", "", "2", "Hero", 3, "");
                waitFor(() -> server.lastBody("/channel/in") != null);
                assertTrue(Glink.isHomeShown());
            }
            // Kept by reference, so the assertSame in the else branch proves that no new
            // /channel/leave body arrived during that entry.
            JSONObject leaveBefore = server.lastBody("/channel/leave");
            // Read before the entry runs, so the wait below needs exactly one more relogin
            // request; for example, 2 before means waiting for 3.
            int relogins = PlatformHelper.getReloginCount();
            entries.get(i).run();
            waitFor(() -> PlatformHelper.getReloginCount() == relogins + 1);

            assertFalse(LoginManager.getInstance().isLogin());
            // A silent sign-in that does not succeed shows the Google client was signed out as
            // well, not just the SDK session.
            assertFalse(GoogleSignIn.getClient(main, GoogleSignInOptions.DEFAULT_SIGN_IN).silentSignIn().isSuccessful());
            if (i == 0) {
                waitFor(() -> server.lastBody("/channel/leave") != null);
                // optString returns its null fallback when the account has no channel field, which
                // confirms the server processed the leave.
                assertNull(server.getAccount("google", "g-1").optString("channel", null));
                assertFalse(Glink.isHomeShown());
            } else {
                assertSame(leaveBefore, server.lastBody("/channel/leave"));
            }
        }
        // The saved type went with the logout: the next login asks for the provider again.
        bridge._QdopenLogin();
        assertEquals(View.VISIBLE, await(main, LoginFragment.class).getView().findViewById(R.id.loginSelectLayout).getVisibility());
    }

    @Test
    public void withdrawLogsOut() throws Exception {
        login("g-1");
        LoginManager.getInstance().withdraw(main, callback(false));
        // callback(false) makes onWithdraw return false, which leaves the logout to the SDK, so
        // the test waits for isLogin to turn false.
        waitFor(() -> !LoginManager.getInstance().isLogin());
        assertEquals("withdrawn", seen);
        assertEquals("withdraw", server.getAccount("google", "g-1").getString("status"));
    }

    @Test
    public void withdrawDialogLeavesTheLogoutToACallbackThatHandlesIt() throws Exception {
        login("g-1");
        LoginManager.getInstance().showWithdrawDialog(main, callback(true));
        click(shown(main, MessageDialogFragment.class), R.id.buttonPositive);
        waitFor(() -> seen != null);
        assertEquals("withdrawn", seen);
        assertEquals("withdraw", server.getAccount("google", "g-1").getString("status"));
        // callback(true) claims the logout for the caller, so the session is still logged in after
        // the dialog's withdraw.
        assertTrue(LoginManager.getInstance().isLogin());
    }

    @Test
    public void withdrawRefusedOrWithoutAnswerReportsTheError() {
        login("g-1");
        // First case: the server answers 409, and onError receives that HTTP code.
        server.setError("/withdraw", 409, "pending payment");
        LoginManager.getInstance().withdraw(main, callback(false));
        waitFor(() -> seen != null);
        assertEquals("error 409", seen);
        seen = null;
        // Second case: with the server stopped there is no answer, reported as -1; neither failure
        // logs the user out.
        server.stop();
        LoginManager.getInstance().withdraw(main, callback(false));
        waitFor(() -> seen != null);
        assertEquals("error -1", seen);
        assertTrue(LoginManager.getInstance().isLogin());
    }

    /**
     * handlesLogout is the value onWithdraw returns; each callback method writes a string to seen
     * for the tests to compare.
     */
    private LoginManager.OnWithdrawCallback callback(boolean handlesLogout) {
        return new LoginManager.OnWithdrawCallback() {
            @Override public boolean onWithdraw() { seen = "withdrawn"; return handlesLogout; }
            @Override public void onError(int errorCode, String errorMsg) { seen = "error " + errorCode; }
        };
    }
}
