/*
 * Covers launch failures and the storage permission screen. State carries across tests, so they
 * run in method-name order. Resources made under the first test keep its shadow, and tests call
 * gameFinish so that the next launch initialises again. Each test starts with storage denied,
 * after Host's grant, so init stops at PermissionFragment unless storage is granted. answer plays
 * the system permission dialog: it reads the request intent and returns grant or deny results with
 * a rationale flag. initData wraps PangSdk.initData with a listener that writes result, then waits
 * for it.
 */
package com.obsalio.w6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.provider.Settings;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.permission.PermissionFragment;
import com.dranoto.sdk.terms.TermsFragment;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.Arrays;

/**
 * The launcher's error paths, PangSdk.initData, and the permission screen init shows while the
 * storage permissions are denied, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InitPermissionTest extends Host {
    /**
     * Has the same form texts() produces: title and message each bracketed with a trailing space.
     * The tests append the expected button.
     */
    private static final String NETWORK_ERROR =
            "[Network error] [Could not connect to the server. Please check your network.] ";
    /**
     * Extra key for the permission names in both the request intent and its result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String[] STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private String result;

    @Before
    public void denyStorage() {
        // Normal permissions are granted at install; storage is granted by the tests that need it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
    }

    /**
     * The app's resources as built without dranoto_api_key: a lookup by that name finds nothing.
     * Its test runs first: Resources made under it keep this shadow, which the later tests accept.
     */
    @Implements(Resources.class)
    public static class NoApiKeyResources extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected int getIdentifier(String name, String type, String packageName) {
            // Returning 0 is how Resources.getIdentifier reports an unknown name. Every other name
            // goes to the real method through the @Direct reflector, which bypasses this shadow.
            return "dranoto_api_key".equals(name) ? 0
                    : reflector(Real.class, real).getIdentifier(name, type, packageName);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            int getIdentifier(String name, String type, String packageName);
        }
    }

    @Test
    @Config(shadows = NoApiKeyResources.class)
    public void a_noApiKeyReportsError20000() {
        PermissionActivity launcher = launch();
        // The first entry under PermissionActivity's tag carries the error code and message.
        assertEquals("20000:not find dranoto_api_key in string resources.",
                ShadowLog.getLogsForTag(PermissionActivity.class.getName()).get(0).msg);
        // No /game/info request was sent, so init stopped before contacting the server.
        assertNull(server.lastBody("/game/info"));
        // The player leaves; the next start initialises again.
        PangSdk.getInstance().gameFinish(launcher);
    }

    @Test
    public void b_noAnswerShowsDialogWhoseButtonFinishesTheGame() {
        // Granting everything keeps the permission screen away. With the server stopped, the
        // request gets no answer.
        grantAll();
        server.stop();
        PermissionActivity launcher = launch();
        MessageDialogFragment dialog = await(launcher, MessageDialogFragment.class);
        // With no answer the dialog offers only Quit game. A server error (next test) offers OK
        // instead.
        assertEquals(NETWORK_ERROR + "[Quit game] ", texts(dialog.getView()));
        click(dialog, R.id.buttonPositive);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void c_serverErrorShowsNetworkErrorDialog() {
        grantAll();
        server.setError("/game/info", 503, "maintenance");
        PermissionActivity launcher = launch();
        MessageDialogFragment dialog = await(launcher, MessageDialogFragment.class);
        assertEquals(NETWORK_ERROR + "[OK] ", texts(dialog.getView()));
        click(dialog, R.id.buttonPositive);
        // OK closes the dialog without starting the game, and the test then finishes the SDK
        // itself.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        PangSdk.getInstance().gameFinish(launcher);
    }

    private void initData(Activity game) {
        // Cleared so that waitFor waits for this call's answer.
        result = null;
        PangSdk.getInstance().initData(game, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                result = "completed";
            }

            @Override
            public void onError(int code, String message) {
                result = code + ":" + message;
            }
        });
        waitFor(() -> result != null);
    }

    @Test
    public void d_initDataReportsErrorsAndCompletesWithoutScreens() {
        // A plain Activity, so any screen that appears must come from the SDK.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        server.setError("/game/info", 503, "maintenance");
        initData(game);
        // onError gets the status and message the server was set to send.
        assertEquals("503:maintenance", result);
        PangSdk.getInstance().gameFinish(game);

        // Storage denied and terms never accepted: initData shows neither screen.
        server.setError("/game/info", 0, null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        initData(game);
        assertEquals("completed", result);
        // shown matches subclasses, so this checks for any BaseFragment screen.
        assertNull(shown(game, BaseFragment.class));
        PangSdk.getInstance().gameFinish(game);

        // Customer service asked for before any game information is ignored; a failing initData
        // without a listener only logs.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PangSdk.getInstance().showCustomerServiceCenter(game);
        assertNull(shown(game, BaseFragment.class));
        server.setError("/game/info", 503, "maintenance");
        PangSdk.getInstance().initData(game, null);
        // settle lets the listener-less request run to its end before the SDK is finished.
        settle();
        PangSdk.getInstance().gameFinish(game);
    }

    /** The app's resources as built without its own permission_theme: reading that XML fails. */
    @Implements(Resources.class)
    public static class NoPermissionThemeResources extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected XmlResourceParser getXml(int id) {
            // Only permission_theme fails. Any other XML is read through the real method.
            if (id == R.xml.permission_theme) throw new Resources.NotFoundException("permission_theme");
            return reflector(Real.class, real).getXml(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            XmlResourceParser getXml(int id);
        }
    }

    @Test
    @Config(shadows = NoPermissionThemeResources.class)
    public void d_permissionRowsWithoutTheAppsTheme() {
        PermissionActivity launcher = launch();
        PermissionFragment screen = await(launcher, PermissionFragment.class);
        // The row as base_permission_theme alone gives it.
        assertEquals("[Storage (required)] [Save game data and pictures.] [Request permission] ", texts(screen.getView()));
        PangSdk.getInstance().gameFinish(launcher);
    }

    /** The system's permission dialog answers the request for the storage permissions. */
    private static void answer(Activity activity, boolean grant, boolean askAgain) {
        // The permission request is started for result. Both storage permissions must be asked, in
        // order.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.getStringArrayExtra(NAMES)));
        int code = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        for (String name : STORAGE) {
            // The rationale flag is set before the result arrives. Denied with false leads to the
            // settings dialog; denied with true leads to the ask-again dialog.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(name, askAgain);
        }
        if (grant) {
            // Granted in the package manager too, so later permission checks see them as granted.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        // One result code per name, both the same.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {code, code}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void e_permissionRowsDontAskAgainSettingsAndFinish() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity launcher = controller.get();
        PermissionFragment screen = await(launcher, PermissionFragment.class);
        // One row for the storage group: title from base_permission_theme, text from the app's theme.
        assertEquals("[Storage (required)] [Attach pictures to customer service inquiries.] [Request permission] ",
                texts(screen.getView()));

        // buttonPositive is the row's Request permission button.
        click(screen, R.id.buttonPositive);
        answer(launcher, false, false);
        MessageDialogFragment dialog = await(launcher, MessageDialogFragment.class);
        assertEquals("[Please allow the permissions in the app settings.] [Quit game] [Settings] ",
                texts(dialog.getView()));
        // On this dialog the positive button is Settings, and the negative is Quit game.
        click(dialog, R.id.buttonPositive);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.obsalio.w6",
                settings.getAction() + " " + settings.getDataString());

        // Pausing and resuming is the return from Settings. Storage is still denied, so the dialog
        // comes back once 50 ms of looper time pass.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        dialog = await(launcher, MessageDialogFragment.class);
        click(dialog, R.id.buttonNegative);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void f_permissionBackAskAgainAndGrantOnTheGame() {
        // MainActivity runs init itself, so the permission screen appears on the game activity.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionFragment screen = await(game, PermissionFragment.class);
        back(game);
        MessageDialogFragment dialog = await(game, MessageDialogFragment.class);
        assertEquals("[Do you want to quit the game?] [Cancel] [Quit game] ", texts(dialog.getView()));
        // The negative button is Cancel, which keeps the game and the permission screen.
        click(dialog, R.id.buttonNegative);
        assertFalse(game.isFinishing());
        click(screen, R.id.buttonPositive);
        // Denied, but the rationale flag still allows asking, so the dialog's positive button asks
        // again.
        answer(game, false, true);
        dialog = await(game, MessageDialogFragment.class);
        assertEquals("[The game needs these permissions to run.] [Quit game] [Request permission] ",
                texts(dialog.getView()));
        click(dialog, R.id.buttonPositive);
        answer(game, true, true);
        // Once granted, init moves on to the terms and the permission screen is gone.
        await(game, TermsFragment.class);
        assertNull(shown(game, PermissionFragment.class));
    }
}
