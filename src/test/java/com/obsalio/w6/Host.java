package com.obsalio.w6;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.stub.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Test helpers: the platform server stand-in on the app's configured port, and waiting for the main looper. */
final class Host {
    static final String API_KEY = "test-api-key-0001";
    static final int PORT = 18080;

    static PlatformServer startServer() throws Exception {
        return new PlatformServer(PORT, API_KEY);
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Runs the main looper (and lets background requests answer) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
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

    /** The SDK fragment of the given class shown on the activity, or null. */
    static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The texts of the visible text views under a view, for printing what a screen shows. */
    static String texts(View view) {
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
        assertTrue(view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's way into the game: PangSdk init (terms accepted on a first run), then MainActivity. */
    static MainActivity startGame() {
        PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        waitFor(() -> launcher.isFinishing() || shown(launcher, TermsFragment.class) != null);
        TermsFragment terms = shown(launcher, TermsFragment.class);
        if (terms != null) {
            terms.getView().findViewById(com.dranoto.sdk.R.id.checkTerms).performClick();
            terms.getView().findViewById(com.dranoto.sdk.R.id.checkPrivacy).performClick();
            click(terms, com.dranoto.sdk.R.id.btnConfirm);
        }
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Presses and releases the back key on the activity, as the device does. */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity shows an SDK fragment of the class, and returns it. */
    static <T extends Fragment> T await(Activity activity, Class<T> type) {
        waitFor(() -> shown(activity, type) != null);
        return shown(activity, type);
    }
}
