package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.stub.PlatformServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.naver.glink.android.sdk.Glink;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs E1 (the customer service screen of PangSdk.showCustomerServiceCenter) and E3
 * (CsManager.showCustomerServicePage), on the game's MainActivity after its own SDK init.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    private static final String PAGES = "http://127.0.0.1:18080/pgmp/pgp/pgmp_new/webview/";
    private PlatformServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.grantAll();
    }

    @After
    public void tearDown() {
        LoginManager.getInstance().logout(main);
        PangSdk.getInstance().gameFinish(main);
        server.stop();
    }

    /** MainActivity's GamePlatformSdk inits the SDK; the terms are accepted on the first run. */
    static MainActivity startGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> AppSession.currentSession().getGameInformation() != null);
        TermsFragment terms = Host.shown(main, TermsFragment.class);
        if (terms != null) {
            Host.click(terms, R.id.btnAll);
            Host.click(terms, R.id.btnConfirm);
        }
        assertTrue(GamePlatformSdk.initDone);
        return main;
    }

    private void logIn() {
        LoginManager.getInstance().login(main, LoginManager.GOOGLE);
        Host.click(Host.shown(main, LoginFragment.class), R.id.loginGoogle);
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-7").putExtra(GoogleSignIn.EXTRA_EMAIL, "cs@w6.test"));
        Host.waitFor(() -> LoginManager.getInstance().isLogin());
    }

    private CsFragment openCs() {
        PangSdk.getInstance().showCustomerServiceCenter(main);
        return Host.shown(main, CsFragment.class);
    }

    /** The page CsWebActivity was started at, with its app data decoded; null when none started. */
    private String nextPage() throws Exception {
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) return null;
        assertEquals(CsWebActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("extra_url");
        assertTrue(url, url.startsWith(PAGES));
        String data = new String(Base64.decode(Uri.parse(url).getQueryParameter("appdata"), Base64.DEFAULT));
        return url.substring(PAGES.length(), url.indexOf('?')) + " " + new JSONObject(data);
    }

    private MessageDialogFragment dialog() {
        return Host.shown(main, MessageDialogFragment.class);
    }

    @Test
    public void csScreenOpensThePagesOnlyWhenLoggedIn() throws Exception {
        main = startGame();
        assertNull("ignored before login", openCs());
        logIn();
        CsFragment cs = openCs();
        System.out.println("CS screen: " + Host.texts(cs.getView()));
        assertEquals(View.VISIBLE, cs.getView().findViewById(R.id.btnNaverCafe).getVisibility());

        Host.click(cs, R.id.btnNotices);
        assertEquals("bbs/notice/list.jsp {\"game\":\"w6\"}", nextPage());
        Host.click(cs, R.id.btnGuide);
        assertEquals("bbs/guide/list.jsp {\"game\":\"w6\"}", nextPage());
        Host.click(cs, R.id.btnTerms);
        assertEquals("bbs/operation_rule.jsp {\"game\":\"w6\"}", nextPage());
        Host.click(cs, R.id.btnQna);
        assertEquals("mypage/myqna/list.jsp {\"game\":\"w6\",\"psky_accountid\":\"cs@w6.test\"}", nextPage());

        Host.click(cs, R.id.btnClose);
        assertNull(Host.shown(main, CsFragment.class));
    }

    @Test
    public void logoutAndWithdrawAskFirst() throws Exception {
        main = startGame();
        logIn();
        Host.click(openCs(), R.id.btnLogout);
        Host.click(dialog(), R.id.buttonNegative);
        assertTrue(LoginManager.getInstance().isLogin());
        assertNotNull(Host.shown(main, CsFragment.class));

        Host.click(Host.shown(main, CsFragment.class), R.id.btnLogout);
        Host.click(dialog(), R.id.buttonPositive);
        assertFalse(LoginManager.getInstance().isLogin());
        assertNull(Host.shown(main, CsFragment.class));

        logIn();
        Host.click(openCs(), R.id.btnWithdraw);
        System.out.println("Withdraw asks: " + Host.texts(dialog().getView()));
        Host.click(dialog(), R.id.buttonPositive);
        Host.waitFor(() -> !LoginManager.getInstance().isLogin());
        assertEquals("withdraw", server.getAccount("google", "g-7").getString("status"));
        assertNull(Host.shown(main, CsFragment.class));
    }

    @Test
    public void naverCafeButtonOpensTheCafe() throws Exception {
        main = startGame();
        logIn();
        Host.click(openCs(), R.id.btnNaverCafe);
        assertNull(Host.shown(main, CsFragment.class));
        assertTrue(Glink.isHomeShown());
    }

    @Test
    public void noNaverCafeButtonWithoutCafeId() throws Exception {
        server.setGameInfoField("naver_cafe_id", 0);
        main = startGame();
        logIn();
        assertEquals(View.GONE, openCs().getView().findViewById(R.id.btnNaverCafe).getVisibility());
    }

    @Test
    public void pagesByNameInAnyCase() throws Exception {
        main = startGame();
        CsManager cs = CsManager.getInstance();
        cs.showCustomerServicePage(main, "NOTICE");
        assertEquals("bbs/notice/list.jsp {\"game\":\"w6\"}", nextPage());
        cs.showCustomerServicePage(main, "Guide");
        assertEquals("bbs/guide/list.jsp {\"game\":\"w6\"}", nextPage());
        cs.showCustomerServicePage(main, "rule");
        assertEquals("bbs/operation_rule.jsp {\"game\":\"w6\"}", nextPage());
        cs.showCustomerServicePage(main, "faq");
        assertNull(nextPage());
        logIn();
        cs.showCustomerServicePage(main, "QnA");
        assertEquals("mypage/myqna/list.jsp {\"game\":\"w6\",\"psky_accountid\":\"cs@w6.test\"}", nextPage());
    }

    @Test
    public void missingPgmpDataShowsNetworkError() throws Exception {
        server.setGameInfoField("pgmp_app_data", null);
        main = startGame();
        CsManager.getInstance().showCustomerServicePage(main, "notice");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Host.texts(dialog().getView()).contains("Network error"));
    }
}
