/*
 * Runs one full login through the game's bridge in a fresh process. The test builds MainActivity,
 * which starts init, then calls _QdopenLogin at once. It accepts the terms, waits for the login
 * screen, answers the Google sign-in, and checks what the engine and the server received. A second
 * _QdopenLogin must then change the session's user token without any screen being answered. The
 * analytics log must show First_Login exactly once, next to a login event. Timing is driven by
 * Host's waitFor, shown, await and click, and by the server that Host starts before each test.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.util.AppSession;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The login as the game meets it, one scenario in a fresh process: MainActivity starts before PangSdk
 * is initialised, the engine asks for the login at once, and the login screen comes 500 ms after
 * init completes; Google sign-in, platform login, the result handed to the engine, First_Login
 * once; the next login goes by the saved type without buttons.
 */
public class GameLoginTest extends Host {
    @Test
    public void loginAskedBeforeInitOpensAfterInitThenGoesBySavedType() {
        // The login request is made while init is still waiting on the terms, so it has to stay
        // pending until init completes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlatformHelper.getBridge()._QdopenLogin();

        waitFor(() -> shown(main, TermsFragment.class) != null);
        // The terms screen is showing and init is not done, so the earlier login request has not
        // skipped ahead of init.
        assertFalse(GamePlatformSdk.initDone);
        TermsFragment terms = shown(main, TermsFragment.class);
        terms.getView().findViewById(R.id.checkTerms).performClick();
        terms.getView().findViewById(R.id.checkPrivacy).performClick();
        // The time is taken before the confirm click, so the check after the login screen appears
        // measures at least 500 ms from acceptance.
        long accepted = System.currentTimeMillis();
        click(terms, R.id.btnConfirm);
        // click idles the main looper, so the confirm has finished init by the time it returns.
        assertTrue(GamePlatformSdk.initDone);

        LoginFragment login = await(main, LoginFragment.class);
        assertTrue(System.currentTimeMillis() - accepted >= 500);
        View view = login.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.loginGoogle).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.loginFaceBook).getVisibility());
        // The login the bridge opens shows the Google and Facebook buttons and hides Naver.
        assertEquals(View.GONE, view.findViewById(R.id.loginNaver).getVisibility());
        System.out.println("Login screen: " + texts(view));

        click(login, R.id.loginGoogle);
        // The result comes back as if the Google sign-in activity returned. The id and email
        // extras are what the SDK passes on to the server.
        shadowOf(main).receiveResult(new Intent(GoogleSignIn.ACTION_SIGN_IN), Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-100").putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@example.com"));
        waitFor(() -> PlatformHelper.getLastLoginResult() != null);
        String[] result = PlatformHelper.getLastLoginResult();
        System.out.println("Engine got: " + String.join(" ", result));
        // The engine gets alternating keys and values: user_token paired with the signed-in email,
        // is_debug false, and package_name set to the app id.
        assertArrayEquals(new String[] {"user_token", "ann@example.com", "is_debug", "false",
                "package_name", "com.obsalio.w6"}, result);
        assertEquals("g-100", server.lastBody("/login").optString("id"));
        // A successful login closes the login screen.
        assertNull(shown(main, LoginFragment.class));
        // The first token is kept so that the second login can be detected by a change of token.
        String firstToken = AppSession.currentSession().getUserToken();

        // The next login (as at the next start) signs in with the saved type: nobody answers a sign-in screen here.
        PlatformHelper.getBridge()._QdopenLogin();
        // waitFor fails after 10 s if the token never changes, that is, if the second login waits
        // on a screen.
        waitFor(() -> !firstToken.equals(AppSession.currentSession().getUserToken()));
        assertNotNull(AppSession.currentSession().getUserToken());
        // The count covers both logins, so First_Login must be logged once only, while the plain
        // login event appears at least once.
        long firstLogins = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.endsWith(": First_Login")).count();
        assertEquals(1, firstLogins);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.endsWith(": login")));
    }
}
