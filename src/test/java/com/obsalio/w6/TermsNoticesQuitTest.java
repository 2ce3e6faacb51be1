/*
 * Covers the terms screen, start-up notices and the back key. Tests run sorted by name so each
 * starts from the SDK state the previous one left, such as terms already accepted or a changed
 * privacy URL. Each test builds its own activity. launch gives the PermissionActivity that shows
 * terms and notices and, once they are cleared, starts MainActivity. The page helper waits for the
 * web dialog and checks the URL it loaded against the server.
 */
package com.obsalio.w6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.dialog.WebDialogFragment;
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.util.AppSession;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The terms screen, notices, back routing (setAppFinishOnBackPressed) and quitting through the
 * engine's back key, in name order: each test starts where the one before left the SDK.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TermsNoticesQuitTest extends Host {
    /** The web dialog shown, after checking the page it loads. */
    private WebDialogFragment page(Activity activity, String path) {
        WebDialogFragment page = await(activity, WebDialogFragment.class);
        WebView web = page.getView().findViewById(R.id.webView);
        // Pages load from the server's base URL plus the path given in game info.
        assertEquals(server.getUrl() + path, shadowOf(web).getLastLoadedUrl());
        return page;
    }

    @Test
    public void a_termsBoxesDocumentAndBackOnTheGame() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        TermsFragment terms = await(game, TermsFragment.class);
        View confirm = terms.getView().findViewById(R.id.btnConfirm);
        click(terms, R.id.checkPrivacy);
        // One box alone does not enable confirm; btnAll checks every box, the night-push one
        // included.
        assertFalse(confirm.isEnabled());
        click(terms, R.id.btnAll);
        assertTrue(confirm.isEnabled() && ((CheckBox) terms.getView().findViewById(R.id.checkNotifyNight)).isChecked());

        click(terms, R.id.btnShowPrivacy);
        page(game, "/pages/privacy");
        // The first back closes only the web page; the second, on the terms screen, asks to
        // confirm leaving.
        back(game);
        assertNull(shown(game, WebDialogFragment.class));
        back(game);
        MessageDialogFragment cancel = await(game, MessageDialogFragment.class);
        assertEquals("[You must agree to the terms to play the game.] [Finish] [OK] ", texts(cancel.getView()));
        // OK returns to the same terms screen; Finish on the next prompt ends the game.
        click(cancel, R.id.buttonPositive);
        assertSame(terms, shown(game, TermsFragment.class));
        back(game);
        click(await(game, MessageDialogFragment.class), R.id.buttonNegative);
        assertTrue(game.isFinishing());
    }

    @Test
    public void b_termsAcceptedOnceAndAgainWhenAUrlChanges() throws Exception {
        // The first pass checks only terms and privacy; the second uses btnAll, which also turns
        // night push on, so the flag is expected only when boxes has length 1.
        for (int[] boxes : new int[][] {{R.id.checkTerms, R.id.checkPrivacy}, {R.id.btnAll}}) {
            PermissionActivity launcher = launch();
            TermsFragment terms = await(launcher, TermsFragment.class);
            for (int id : boxes) {
                click(terms, id);
            }
            click(terms, R.id.btnConfirm);
            assertTrue(launcher.isFinishing());
            assertEquals(boxes.length == 1, PangSdk.getInstance().getPushFlagNight());
            // The player quits; the next start runs init again, now with a new privacy page.
            PangSdk.getInstance().gameFinish(launcher);
            // The changed privacy URL is why the second launch shows the terms again.
            server.setGameInfoField("privacy_url", "/pages/privacy-2");
        }
        // First_Agreement is logged once across both acceptances; the one after the URL change
        // does not count as a first.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.endsWith(": First_Agreement")).count());
    }

    @Test
    public void c_noticeWithExitActionFinishesTheGame() throws Exception {
        // This URL matches where the last test left it, so the terms stay accepted.
        server.setGameInfoField("privacy_url", "/pages/privacy-2");
        // With an empty title the dialog shows Notices, and the Exit action labels the button Quit
        // game.
        server.setNotice("pending_notice", "text", "", "Closed for good.", "Exit");
        PermissionActivity launcher = launch();
        MessageDialogFragment notice = await(launcher, MessageDialogFragment.class);
        // Terms accepted with these pages are not asked again.
        assertNull(shown(launcher, TermsFragment.class));
        assertEquals("[Notices] [Closed for good.] [Quit game] ", texts(notice.getView()));
        click(notice, R.id.buttonPositive);
        assertTrue(launcher.isFinishing());
        // The launcher finishes without starting MainActivity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void d_pendingThenExitNoticeThenTheGame() throws Exception {
        server.setGameInfoField("privacy_url", "/pages/privacy-2");
        server.setNotice("pending_notice", "text", "Maintenance", "Back at 4:00.", "Confirm");
        // The exit notice is of url type, so its body is shown as a web page at that path.
        server.setNotice("exit_notice", "url", "Event", "/pages/event", "Confirm");
        PermissionActivity launcher = launch();
        MessageDialogFragment notice = await(launcher, MessageDialogFragment.class);
        assertEquals("[Maintenance] [Back at 4:00.] [OK] ", texts(notice.getView()));
        click(notice, R.id.buttonPositive);
        WebDialogFragment page = page(launcher, "/pages/event");
        assertEquals("[Event] [OK] ", texts(page.getView()));
        click(page, R.id.buttonPositive);
        // After both notices, the launcher starts the game.
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void e_loadingOverlayTakesBackAndFinishesOnlyWhenSet() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginManager.getInstance().login(game, LoginManager.GOOGLE);
        // The login screen's layout comes from the default theme. Google's sign-in opens under
        // the loading overlay.
        click(await(game, LoginFragment.class), R.id.loginGoogle);
        // Back under the loading overlay is taken without finishing until
        // setAppFinishOnBackPressed is set to true.
        back(game);
        assertFalse(game.isFinishing());
        PangSdk.setAppFinishOnBackPressed(game, true);
        back(game);
        assertTrue(game.isFinishing());
    }

    @Test
    public void f_backKeyQuitsThroughTheFinishDialog() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(game);
        MessageDialogFragment dialog = await(game, MessageDialogFragment.class);
        assertEquals("[Do you want to quit the game?] [Cancel] [Quit game] ", texts(dialog.getView()));
        // Back on the open finish dialog dismisses it.
        back(game);
        assertNull(shown(game, MessageDialogFragment.class));
        assertFalse(PangSdk.onBackPressed(game));
        assertFalse(game.isFinishing());
        back(game);
        click(await(game, MessageDialogFragment.class), R.id.buttonPositive);
        assertTrue(game.isFinishing());
        // Quitting clears the session's game information.
        assertNull(AppSession.currentSession().getGameInformation());
    }

    @Test
    public void g_termsScreenGoneAsksAgainAndFinishOrErrorEndsTheGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        TermsFragment.show(game, "/pages/terms", "/pages/privacy", null);
        // Removing the terms screen from outside still brings up the leave prompt; its negative
        // button ends the game.
        game.getFragmentManager().beginTransaction().remove(await(game, TermsFragment.class)).commitNow();
        click(await(game, MessageDialogFragment.class), R.id.buttonNegative);
        assertTrue(game.isFinishing());

        // Without a URL the screen shows the error that ends the game.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // A null terms URL.
        TermsFragment.show(other.get(), null, "/pages/privacy", null);
        click(await(other.get(), MessageDialogFragment.class), R.id.buttonPositive);
        assertTrue(other.get().isFinishing());
        other.pause().stop().destroy();
    }
}
