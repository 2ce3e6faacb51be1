/*
 * Tests the customer service screen and pages on MainActivity against the test server. nextPage
 * reads the last activity started from main and checks that it is CsWebActivity under PAGES. It
 * then reduces the url to the page path plus the Base64 appdata query decoded as JSON, so each
 * check compares a single string. The screen opens only after login, logout and withdraw go
 * through a confirm dialog, the cafe button depends on the game info's naver_cafe_id, and page
 * names match in any case.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.customer_service.CsFragment;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.customer_service.CsWebActivity;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.login.LoginManager;
import com.naver.glink.android.sdk.Glink;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The customer service screen of PangSdk.showCustomerServiceCenter and
 * CsManager.showCustomerServicePage, on the game's MainActivity after its own SDK init.
 */
public class CustomerServiceTest extends Host {
    /**
     * The base of every page url; nextPage strips it and the query to leave the page path.
     */
    private static final String PAGES = "http://127.0.0.1:18080/pgmp/pgp/pgmp_new/webview/";

    /** Each test starts the game by MainActivity's own SDK init, so each ends the game. */
    @After
    public void finishGame() {
        // Logging out before gameFinish means no login carries over into the next test.
        LoginManager.getInstance().logout(main);
        PangSdk.getInstance().gameFinish(main);
    }

    private CsFragment openCs() {
        PangSdk.getInstance().showCustomerServiceCenter(main);
        // shown gives null when no CsFragment is displayed, which is how a refused open is seen.
        return shown(main, CsFragment.class);
    }

    /** The page CsWebActivity was started at, with its app data decoded; null when none started. */
    private String nextPage() throws Exception {
        Intent next = shadowOf(main).getNextStartedActivity();
        // null tells the caller that no page opened, as happens for an unknown page name.
        if (next == null) return null;
        assertEquals(CsWebActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("extra_url");
        assertTrue(url, url.startsWith(PAGES));
        String data = new String(Base64.decode(Uri.parse(url).getQueryParameter("appdata"), Base64.DEFAULT));
        // Example: PAGES + bbs/notice/list.jsp?appdata=... whose appdata decodes to {"game":"w6"}
        // gives bbs/notice/list.jsp {"game":"w6"}.
        return url.substring(PAGES.length(), url.indexOf('?')) + " " + new JSONObject(data);
    }

    private MessageDialogFragment dialog() {
        return shown(main, MessageDialogFragment.class);
    }

    @Test
    public void csScreenOpensThePagesOnlyWhenLoggedIn() throws Exception {
        startGame(false);
        // Before login the screen does not open at all.
        assertNull("ignored before login", openCs());
        login("g-7");
        CsFragment cs = openCs();
        System.out.println("CS screen: " + texts(cs.getView()));
        assertEquals(View.VISIBLE, cs.getView().findViewById(R.id.btnNaverCafe).getVisibility());

        click(cs, R.id.btnNotices);
        assertEquals("bbs/notice/list.jsp {\"game\":\"w6\"}", nextPage());
        click(cs, R.id.btnGuide);
        assertEquals("bbs/guide/list.jsp {\"game\":\"w6\"}", nextPage());
        click(cs, R.id.btnTerms);
        assertEquals("bbs/operation_rule.jsp {\"game\":\"w6\"}", nextPage());
        click(cs, R.id.btnQna);
        assertEquals("mypage/myqna/list.jsp {\"game\":\"w6\",\"psky_accountid\":\"g-7@example.com\"}", nextPage());

        click(cs, R.id.btnClose);
        assertNull(shown(main, CsFragment.class));
    }

    @Test
    public void logoutAndWithdrawAskFirst() throws Exception {
        startGame(false);
        login("g-7");
        click(openCs(), R.id.btnLogout);
        // The negative answer keeps the login and leaves the screen open.
        click(dialog(), R.id.buttonNegative);
        assertTrue(LoginManager.getInstance().isLogin());
        assertNotNull(shown(main, CsFragment.class));

        click(shown(main, CsFragment.class), R.id.btnLogout);
        click(dialog(), R.id.buttonPositive);
        assertFalse(LoginManager.getInstance().isLogin());
        assertNull(shown(main, CsFragment.class));

        login("g-7");
        click(openCs(), R.id.btnWithdraw);
        System.out.println("Withdraw asks: " + texts(dialog().getView()));
        click(dialog(), R.id.buttonPositive);
        // Withdraw completes only after the server's answer, so the test waits for the logout
        // rather than checking at once.
        waitFor(() -> !LoginManager.getInstance().isLogin());
        assertEquals("withdraw", server.getAccount("google", "g-7").getString("status"));
        assertNull(shown(main, CsFragment.class));
    }

    @Test
    public void naverCafeButtonOpensTheCafe() {
        startGame(false);
        login("g-7");
        click(openCs(), R.id.btnNaverCafe);
        // Opening the cafe closes the customer service screen.
        assertNull(shown(main, CsFragment.class));
        assertTrue(Glink.isHomeShown());
    }

    @Test
    public void noNaverCafeButtonWithoutCafeId() throws Exception {
        // A cafe id of 0 counts as none and hides the button.
        server.setGameInfoField("naver_cafe_id", 0);
        startGame(false);
        login("g-7");
        assertEquals(View.GONE, openCs().getView().findViewById(R.id.btnNaverCafe).getVisibility());
    }

    @Test
    public void pagesByNameInAnyCase() throws Exception {
        startGame(false);
        CsManager cs = CsManager.getInstance();
        cs.showCustomerServicePage(main, "NOTICE");
        assertEquals("bbs/notice/list.jsp {\"game\":\"w6\"}", nextPage());
        cs.showCustomerServicePage(main, "Guide");
        assertEquals("bbs/guide/list.jsp {\"game\":\"w6\"}", nextPage());
        // rule maps to the operation_rule.jsp page, the same page the Terms button opens.
        cs.showCustomerServicePage(main, "rule");
        assertEquals("bbs/operation_rule.jsp {\"game\":\"w6\"}", nextPage());
        cs.showCustomerServicePage(main, "faq");
        // An unknown name such as faq opens no page.
        assertNull(nextPage());
        login("g-7");
        cs.showCustomerServicePage(main, "QnA");
        assertEquals("mypage/myqna/list.jsp {\"game\":\"w6\",\"psky_accountid\":\"g-7@example.com\"}", nextPage());
    }

    @Test
    public void appDataReachesThePageWhole() throws Exception {
        server.setGameInfoField("pgmp_app_data", new JSONObject().put("game", "w6").put("x", "~~~"));
        startGame(false);
        CsManager.getInstance().showCustomerServicePage(main, "notice");
        // Extra fields and characters such as ~~~ reach the page unchanged through the Base64
        // appdata.
        assertEquals("bbs/notice/list.jsp {\"game\":\"w6\",\"x\":\"~~~\"}", nextPage());
    }

    @Test
    public void missingPgmpDataShowsNetworkError() throws Exception {
        server.setGameInfoField("pgmp_app_data", null);
        startGame(false);
        CsManager.getInstance().showCustomerServicePage(main, "notice");
        // Without pgmp_app_data no page starts, and a network error dialog is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(texts(dialog().getView()).contains("Network error"));
    }
}
