/*
 * Shared base for the tests. Before each test it starts a PlatformServer on PORT with API_KEY.
 * After each test it stops the server, first logging out if startGame has set main. startGame
 * fills game, main and bridge in that order, and login uses main, so it needs startGame first. The
 * static helpers move time: waitFor spins the main looper and polls, settle waits for the request
 * threads to go quiet, and shown and await find SDK fragments. Test classes that do not extend
 * Host call grantAll and waitFor directly.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.stub.PlatformServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.xzg.x3dgame.lib.IQdSDKAbstract;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers. A test class that extends Host runs under Robolectric with the platform server stand-in
 * on the app's configured port and the app's permissions granted, and can start the game and log in;
 * after each test it logs out of a started game. The static helpers wait on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String API_KEY = "test-api-key-0001";
    static final int PORT = 18080;
    PlatformServer server;
    ActivityController<MainActivity> game;
    MainActivity main;
    IQdSDKAbstract bridge;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer(PORT, API_KEY);
        grantAll();
    }

    @After
    public void stopServer() {
        // Tests that never started a game have a null main and skip the logout. The logout runs
        // while the server is still up.
        if (main != null) LoginManager.getInstance().logout(main);
        server.stop();
    }

    static void grantAll() {
        // All four are granted. Tests that need storage denied revoke it after this runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * The game with PangSdk initialised, the terms accepted where they are asked: through the launcher
     * (PermissionActivity's init, then the MainActivity it starts), or on MainActivity's own init.
     */
    void startGame(boolean launcher) {
        // Only the MainActivity branch sets game here. The launcher branch sets it further down,
        // from the intent PermissionActivity started.
        ActivityController<? extends Activity> first = launcher
                ? Robolectric.buildActivity(PermissionActivity.class).setup()
                : (game = Robolectric.buildActivity(MainActivity.class).setup());
        Activity activity = first.get();
        // && binds tighter than ||, so the game-information clause only applies when not
        // launching. The wait ends when the launcher finishes, the terms appear, or MainActivity
        // has game information.
        waitFor(() -> activity.isFinishing() || shown(activity, TermsFragment.class) != null
                || !launcher && AppSession.currentSession().getGameInformation() != null);
        TermsFragment terms = shown(activity, TermsFragment.class);
        // The terms appear only while they are not yet accepted, so later starts skip the clicks.
        if (terms != null) {
            click(terms, R.id.checkTerms);
            click(terms, R.id.checkPrivacy);
            click(terms, R.id.btnConfirm);
        }
        if (launcher) {
            // After init the launcher must have finished and started the game. Its intent is
            // reused so that MainActivity gets the same extras.
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The launcher is torn down before the game activity is built, as the device would do.
            first.pause().stop().destroy();
            game = Robolectric.buildActivity(MainActivity.class, next).setup();
        }
        // Both paths wait for init to be marked done before the fields are set.
        waitFor(() -> GamePlatformSdk.initDone);
        main = game.get();
        bridge = PlatformHelper.getBridge();
    }

    /** Logs in with Google on the started game: the login screen's button, then the sign-in screen's result. */
    void login(String id) {
        LoginManager.getInstance().login(main, LoginManager.GOOGLE);
        click(shown(main, LoginFragment.class), R.id.loginGoogle);
        // getNextStartedActivity is the intent the Google button started, so the result answers
        // that request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, id + "@example.com"));
        waitFor(() -> LoginManager.getInstance().isLogin());
    }

    /** The server's record of a Google account. */
    JSONObject account(String id) {
        try {
            return server.getAccount("google", id);
        } catch (JSONException e) {
            // The checked JSONException becomes a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static PermissionActivity launch() {
        return Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    /** Runs the main looper (and lets background requests answer) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is 10 s, polling every 20 ms. A condition that is already true returns after
        // one idle, without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the main looper's clock on (running what falls due) between waits for the requests' answers. */
    static void idle(int seconds) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Waits until every request sent has been answered and its answer handled on the main looper. */
    static void settle() {
        int[] quiet = {0};
        // The counter lives in an array so the lambda can update it. Any running request resets it
        // to 0. Five quiet polls in a row (about 100 ms) end the wait.
        waitFor(() -> (quiet[0] = requestRunning() ? 0 : quiet[0] + 1) >= 5);
    }

    /** A request thread (network.Request's pool) that is not idle in its pool. */
    private static boolean requestRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A pool thread waiting for work is TIMED_WAITING. A request thread in any other state
            // counts as busy.
            if (thread.getName().equals("dranoto-request") && thread.getState() != Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /** The SDK fragment of the given class shown on the activity, or null. */
    static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        // Pending transactions run first, so a fragment that was just committed is found.
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // A fragment that is being removed counts as gone. The first match is returned.
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Waits until the activity shows an SDK fragment of the class, and returns it. */
    static <T extends Fragment> T await(Activity activity, Class<T> type) {
        waitFor(() -> shown(activity, type) != null);
        return shown(activity, type);
    }

    /** The texts of the visible text views under a view, for printing what a screen shows. */
    static String texts(View view) {
        // An invisible subtree adds nothing. Any TextView, buttons included, gives "[text] ". For
        // example, a title and an OK button give "[Title] [OK] ".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "] ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static void click(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        // A disabled view fails the test instead of silently ignoring the click.
        assertTrue(view.isEnabled());
        view.performClick();
        // Idling runs whatever the click posted, so the screen has reacted before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the back key on the activity, as the device does. */
    static void back(Activity activity) {
        // Both the down and the up event are sent, so handlers that act on either one see the key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
