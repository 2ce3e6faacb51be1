package com.obsalio.w6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.terms.TermsFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The game as a player reaches it: launcher, terms accepted, MainActivity with its engine bridge; then a Google login. */
final class Game {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final GamePlatformSdk bridge;

    private Game(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        bridge = (GamePlatformSdk) PlatformHelper.getBridge();
    }

    static Game start() {
        ActivityController<PermissionActivity> launcher = Robolectric.buildActivity(PermissionActivity.class).setup();
        Host.waitFor(() -> Host.shown(launcher.get(), TermsFragment.class) != null);
        TermsFragment terms = Host.shown(launcher.get(), TermsFragment.class);
        terms.getView().findViewById(R.id.checkTerms).performClick();
        terms.getView().findViewById(R.id.checkPrivacy).performClick();
        Host.click(terms, R.id.btnConfirm);
        launcher.pause().stop().destroy();
        Game game = new Game(Robolectric.buildActivity(MainActivity.class).setup());
        Host.waitFor(() -> GamePlatformSdk.initDone);
        return game;
    }

    /** Logs in with Google: the sign-in screen's result names the account id. */
    void login(String id) {
        LoginManager.getInstance().login(activity, LoginManager.GOOGLE | LoginManager.FACE_BOOK);
        LoginFragment fragment = Host.shown(activity, LoginFragment.class);
        Host.click(fragment, R.id.loginGoogle);
        fragment.onActivityResult(9001, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, id + "@example.com"));
        Host.waitFor(() -> LoginManager.getInstance().isLogin());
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
        Host.waitFor(() -> (quiet[0] = requestRunning() ? 0 : quiet[0] + 1) >= 5);
    }

    /** A request thread (network.Request's pool) that is not idle in its pool. */
    private static boolean requestRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("dranoto-request") && thread.getState() != Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }
}
