/*
 * Opens the customer service page from MainActivity and drives its WebView through Robolectric
 * shadows. JavaScript alert and confirm become SDK message dialogs whose buttons answer the page.
 * A file chooser launches an image pick whose result or cancellation is handed back, and the
 * page's bridge close call finishes the activity. Every answer the page receives is appended to
 * answers in order.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.customer_service.CsWebActivity;
import com.dranoto.sdk.dialog.MessageDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The customer service page CsWebActivity, opened by CsManager on the game's MainActivity. */
public class CsWebPageTest extends Host {
    private final List<Object> answers = new ArrayList<>();

    /**
     * Its receiver appends the result to answers, so the test sees when and how the page was
     * answered.
     */
    private JsResult pageResult() {
        return new JsResult(result -> answers.add(result.getResult()));
    }

    /**
     * Clicks a button of the message dialog currently shown on the page activity.
     */
    private void click(Activity page, int button) {
        click(shown(page, MessageDialogFragment.class), button);
    }

    @Test
    public void pageDialogsChooserAndClose() throws Exception {
        startGame(false);
        CsManager.getInstance().showCustomerServicePage(main, "guide");
        Intent open = shadowOf(main).getNextStartedActivity();
        CsWebActivity page = Robolectric.buildActivity(CsWebActivity.class, open).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(open.getStringExtra("extra_url"), shadowOf(web).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        assertTrue(chrome.onJsAlert(web, "", "Saved", pageResult()));
        System.out.println("alert(): " + texts(shown(page, MessageDialogFragment.class).getView()));
        // No answer is given until a dialog button is pressed.
        assertTrue("the page waits for the dialog", answers.isEmpty());
        click(page, R.id.buttonPositive);
        JsResult no = pageResult();
        assertTrue(chrome.onJsConfirm(web, "", "Delete?", no));
        click(page, R.id.buttonNegative);
        assertTrue(shadowOf(no).wasCancelled());
        chrome.onJsConfirm(web, "", "Send?", pageResult());
        click(page, R.id.buttonPositive);
        // The alert's OK and the Send confirm each appended true; the cancelled Delete confirm is
        // checked through wasCancelled instead.
        assertEquals(List.of(true, true), answers);

        assertTrue(chrome.onShowFileChooser(web, uris -> answers.add(uris), null));
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // The chooser carries the pick intent as EXTRA_INTENT, and that intent asks for a
        // directory of images.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_PICK + " vnd.android.cursor.dir/image", pick.getAction() + " " + pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        chrome.onShowFileChooser(web, uris -> answers.add(uris), null);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Index 2 holds the image picked through the first chooser, and index 3 holds the answer
        // to the cancelled second one.
        assertArrayEquals(new Uri[] {image}, (Uri[]) answers.get(2));
        assertNull("a cancelled pick answers null", answers.get(3));

        Object bridge = shadowOf(web).getJavascriptInterface("pgmpsdk_bridge");
        // Looked up by name on the object registered as pgmpsdk_bridge, so the test calls it the
        // way the page's script would.
        Method close = bridge.getClass().getMethod("webViewClose", String.class);
        close.setAccessible(true);
        close.invoke(bridge, "");
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutUrlItFinishes() {
        // Started without extra_url, the activity finishes itself during setup.
        assertTrue(Robolectric.buildActivity(CsWebActivity.class).setup().get().isFinishing());
    }
}
