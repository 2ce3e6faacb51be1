/*
 * Runs PangSdkDialog and PangSdk calls on a plain Activity and reads back what each dialog
 * displayed. answer waits for the message dialog, captures its texts through Host, clicks a button
 * and checks that the dialog is gone. listener logs each click's which value into events, and the
 * web dialog test logs its listener callbacks there too. Further tests cover the rating dialog's
 * store intent, and how setLanguage changes the theme cache, the locale of SDK screens and the
 * language taken from the device locale.
 */
package com.obsalio.w6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dranoto.sdk.LanguageUtil;
import com.dranoto.sdk.LocaleActivity;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.dialog.OnWebDialogListener;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.dialog.WebDialogFragment;
import com.dranoto.sdk.theme.PangTheme;
import com.dranoto.sdk.theme.ThemeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The PangSdkDialog calls, the language, and the store page and rating dialog on a game's activity. */
@RunWith(RobolectricTestRunner.class)
public class DialogsLanguageTest {
    /**
     * The title and message of the network error dialog as Host.texts prints them, each in
     * brackets followed by a space; each check appends the button texts.
     */
    private static final String NETWORK_ERROR =
            "[Network error] [Could not connect to the server. Please check your network.] ";
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    /**
     * Logs the which value of each press: -1 for positive and -2 for negative, the values of
     * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private final DialogInterface.OnClickListener listener = (dialog, which) -> events.add("button " + which);

    /** Clicks a button of the dialog shown and returns what the dialog showed. */
    private String answer(int button) {
        MessageDialogFragment dialog = Host.await(game, MessageDialogFragment.class);
        String texts = Host.texts(dialog.getView());
        Host.click(dialog, button);
        // The click must dismiss the dialog, or the next answer could find the old one.
        assertNull(Host.shown(game, MessageDialogFragment.class));
        return texts;
    }

    @Test
    public void messageDialogs() {
        // Zero for both button texts still yields a single OK button.
        PangSdkDialog.showMessageDialog(game, R.string.notices, R.string.rating_msg, 0, 0, listener);
        assertEquals("[Notices] [Please rate us on the store.] [OK] ", answer(R.id.buttonPositive));
        PangSdkDialog.showMessageDialog(game, null, "Hello", "Yes", "No", listener);
        // No is listed before Yes, so the negative button comes first in the order Host.texts
        // walks the view.
        assertEquals("[Hello] [No] [Yes] ", answer(R.id.buttonNegative));
        PangSdkDialog.showNetworkErrorDialog(game, listener);
        assertEquals(NETWORK_ERROR + "[OK] ", answer(R.id.buttonPositive));
        PangSdkDialog.showGameFinishDialog(game, listener);
        assertEquals("[Do you want to quit the game?] [Cancel] [Quit game] ", answer(R.id.buttonNegative));
        // Four presses were logged; the finish dialog below takes no listener and finishes the
        // activity itself.
        assertEquals("[button -1, button -2, button -1, button -2]", events.toString());
        PangSdkDialog.showNetworkErrorFinishDialog(game);
        assertEquals(NETWORK_ERROR + "[Quit game] ", answer(R.id.buttonPositive));
        assertTrue(game.isFinishing());
    }

    @Test
    public void webDialog() {
        String url = "http://127.0.0.1:18080/pages/event";
        PangSdkDialog.showWebDialog(game, url, new OnWebDialogListener() {
            @Override public void onCreateWebView(WebView view) { events.add("create"); }
            @Override public void onPageFinished(String url) { events.add("finished"); }
            @Override public void onReceivedError(String url, int code, String text) { events.add("error " + code + " " + url); }
            @Override public void onShow(DialogInterface dialog) { events.add("show"); }
            @Override public void onDismiss(DialogInterface dialog) { events.add("dismiss"); }
        });
        WebDialogFragment dialog = Host.await(game, WebDialogFragment.class);
        // The WebView made in code is the content; its page engine (API 23 on) reports a load, then
        // the page's failure, which the listener hears once.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) dialog.getView()).getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The client callbacks are called directly, so the test decides when the page finishes and
        // when it fails.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The proxy answers getUrl with the page url and isForMainFrame with true, so the error
        // below counts as a main-frame failure.
        WebResourceRequest page = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame"));
        shadowOf(web).getWebViewClient().onReceivedError(web, page, new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "host lookup"; }
        });
        // PangSdk consumes back while the web dialog is open and closes it; the dismiss arrives
        // later, hence waitFor.
        assertTrue(PangSdk.onBackPressed(game));
        Host.waitFor(() -> Host.shown(game, WebDialogFragment.class) == null);
        // The listener hears create before show, and the error once, with its code -2 and the url.
        assertEquals("[create, show, finished, error -2 " + url + ", dismiss]", events.toString());
    }

    @Test
    public void ratingDialogOpensTheStorePage() {
        PangSdk.getInstance().showGameRatingDialog(game);
        assertEquals("[Enjoying the game?] [Please rate us on the store.] [Later] [Rate] ", answer(R.id.buttonNegative));
        // Later starts no activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        PangSdk.getInstance().showGameRatingDialog(game);
        answer(R.id.buttonPositive);
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened with ACTION_VIEW on a url that carries the package name as its
        // id.
        assertEquals("https://play.google.com/store/apps/details?id=com.obsalio.w6", store.getDataString());
    }

    @Test
    public void languageSetsTheLocaleOfSdkScreens() {
        PangSdk sdk = PangSdk.getInstance();
        Resources resources = game.getResources();
        // The same argument 11 goes to every getTheme call, so only the language differs between
        // the compared themes.
        PangTheme before = ThemeProvider.getInstance().getTheme(resources, 11);
        sdk.setLanguage("th");
        // A change clears the theme cache; an unsupported or the same language changes nothing.
        PangTheme thai = ThemeProvider.getInstance().getTheme(resources, 11);
        assertNotSame(before, thai);
        sdk.setLanguage("ja");
        sdk.setLanguage("th");
        assertSame(thai, ThemeProvider.getInstance().getTheme(resources, 11));
        // A LocaleActivity started after the change has th as its first configuration locale, so
        // SDK screens follow the set language.
        LocaleActivity screen = Robolectric.buildActivity(LocaleActivity.class, new Intent()).setup().get();
        assertEquals(new Locale("th"), screen.getResources().getConfiguration().getLocales().get(0));

        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        // Traditional Chinese keeps its region as zh_TW, while Japanese falls back to en.
        assertEquals("zh_TW", LanguageUtil.getLanguageFormDevice());
        Locale.setDefault(Locale.JAPAN);
        assertEquals("en", LanguageUtil.getLanguageFormDevice());
    }
}
