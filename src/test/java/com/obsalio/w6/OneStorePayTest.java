package com.obsalio.w6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.dranoto.sdk.R;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingCallback.ConsumeResult;
import com.dranoto.sdk.billing.BillingCallback.QueryResult;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.onestoreex.OneStoreExActivity;
import com.dranoto.sdk.login.LoginFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.stub.PlatformServer;
import com.dranoto.stub.ReceiptServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Jobs C1 and C2 on OneStore with external billing: payment page, receipt server, query and consume on the platform server. */
@RunWith(RobolectricTestRunner.class)
public class OneStorePayTest {
    private PlatformServer server;
    private ReceiptServer receipts;
    private MainActivity game;
    private PurchaseManager store;
    private BillingCallback.BillingResult answer;

    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.obsalio.w6", "com.skt.skaf.A000Z00040");
        server = Host.startServer();
        receipts = new ReceiptServer(18081, Host.API_KEY);
        Host.grantAll();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        login();
        store = PurchaseManager.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        receipts.stop();
    }

    @Test
    public void payFromGameForwardsOlderOrderBuysConsumesAndReports() throws Exception {
        server.setPaid("gem_500", true);
        assertTrue(pay("gem_500", "older").isSuccess());

        server.setPaid("gem_100", true);
        PlatformHelper.getBridge()._QdopenPay("gem_100", 1, 1100, 0, 3, 1, "", "KRW", "gem", "100 gems", 1100f,
                "r1", "payload-1", "", receipts.getUrl(), "gem_100");
        Host.waitFor(() -> receipts.getPosts().size() == 1);
        ActivityController<OneStoreExActivity> payment = startedPayment();
        OneStoreExActivity page = payment.get();
        // the card app comes back through a dranoto_sdk:// link to the page
        Host.waitFor(() -> loaded(page) != null);
        WebView web = loaded(page);
        String back = "dranoto_sdk://" + shadowOf(web).getLastLoadedUrl() + "&from=card";
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://pay.example/card"));
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=cardapp;package=com.card;end"));
        assertEquals("com.card", shadowOf(page).getNextStartedActivity().getPackage());
        assertTrue(client.shouldOverrideUrlLoading(web, back));
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(OneStoreExActivity.class.getName(),
                page.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        payment.newIntent(link);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&from=card"));
        runPage(page);

        Host.waitFor(() -> receipts.getPosts().size() == 2 && allConsumed());
        assertEquals("older_order", receipts.getPosts().get(0).get("ac"));
        assertEquals("new_order", receipts.getPosts().get(1).get("ac"));
        assertEquals("com.obsalio.w6", receipts.getPosts().get(1).get("package_name"));
        AdjustEvent paid = Adjust.getTrackedEvents().get(Adjust.getTrackedEvents().size() - 1);
        assertEquals("o_gem_100", paid.getEventToken());
        assertEquals(1100.0, paid.getRevenue(), 0);
        assertEquals("KRW", paid.getCurrency());
    }

    @Test
    public void queryAndConsumeGoThroughTheServer() throws Exception {
        server.setPaid("gem_100", true);
        server.setPaid("gem_500", true);
        pay("gem_100", "a");
        pay("gem_500", "b");

        store.queryConsumable(game, callback());
        JSONObject payload = signed(((QueryResult) result()).getQueryResult());
        assertEquals("onestore", payload.getString("market"));
        assertEquals("u1@test", payload.getString("user_token"));
        JSONArray orders = payload.getJSONArray("receipt");
        assertEquals(2, orders.length());
        JSONObject first = orders.getJSONObject(0);
        JSONObject second = orders.getJSONObject(1);
        store.consume(game, new ConsumableReceipt(first.getString("productId"), first.getString("orderId")), callback());
        assertEquals(1, ((ConsumeResult) result()).getSuccessCount());
        store.consume(game, second.getString("productId"), second.getString("orderId"), callback());
        assertEquals(1, ((ConsumeResult) result()).getSuccessCount());
        store.queryConsumable(game, callback());
        assertTrue(result().isSuccess());
        assertNull(((QueryResult) result()).getQueryResult());
    }

    @Test
    public void errorsReachTheCallbacks() throws Exception {
        assertEquals(2, pay("gem_100", null).getResponse());
        assertEquals(6, pay("gem_100", "p").getResponse());
        store.consume(game, new ConsumableReceipt(), callback());
        assertEquals(2, result().getResponse());
        server.setError("/billing/payload", 500, "down");
        server.setError("/onestore/query", 500, "down");
        server.setError("/onestore/consume", 500, "down");
        assertEquals(1001, pay("gem_100", "p").getResponse());
        store.queryConsumable(game, callback());
        assertEquals(1001, result().getResponse());
        store.consume(game, "gem_100", "ONE-1", callback());
        assertEquals(1001, result().getResponse());
        server.stop();
        assertEquals(1002, pay("gem_100", "p").getResponse());
        store.queryConsumable(game, callback());
        assertEquals(1002, result().getResponse());
        store.consume(game, "gem_100", "ONE-1", callback());
        assertEquals(1002, result().getResponse());
    }

    // ---- helpers ----

    /** Through init (terms on the first run) and the Google sign-in stand-in (buttons on the first run) to the login. */
    private void login() {
        Host.waitFor(() -> GamePlatformSdk.initDone || Host.shown(game, TermsFragment.class) != null);
        TermsFragment terms = Host.shown(game, TermsFragment.class);
        if (terms != null) {
            terms.getView().findViewById(R.id.checkTerms).performClick();
            terms.getView().findViewById(R.id.checkPrivacy).performClick();
            Host.click(terms, R.id.btnConfirm);
            Host.waitFor(() -> GamePlatformSdk.initDone);
        }
        LoginManager.getInstance().login(game, LoginManager.GOOGLE);
        Host.waitFor(() -> loggedIn() || Host.shown(game, LoginFragment.class) != null
                && Host.shown(game, LoginFragment.class).getView().findViewById(R.id.loginGoogle).isShown());
        if (!loggedIn()) {
            Host.click(Host.shown(game, LoginFragment.class), R.id.loginGoogle);
            shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra(GoogleSignIn.EXTRA_ID, "u1").putExtra(GoogleSignIn.EXTRA_EMAIL, "u1@test"));
            Host.waitFor(this::loggedIn);
        }
    }

    /** This test's server knows the account and the login screen has closed, which it does as the login completes. */
    private boolean loggedIn() {
        try {
            return server.getAccount("google", "u1") != null && Host.shown(game, LoginFragment.class) == null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean allConsumed() {
        try {
            return !server.getOrders().toString().contains("\"consumed\":false");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Buys through PurchaseManager; the payment screen it starts runs its page when it gets that far. */
    private BillingCallback.BillingResult pay(String productId, String payload) throws Exception {
        store.purchase(game, productId, payload, "S1.1", callback());
        OneStoreExActivity page = startedPayment().get();
        Host.waitFor(() -> answer != null || loaded(page) != null);
        if (answer == null) {
            runPage(page);
        }
        assertTrue(page.isFinishing());
        return result();
    }

    private ActivityController<OneStoreExActivity> startedPayment() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OneStoreExActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OneStoreExActivity.class, intent).setup();
    }

    private static WebView loaded(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        WebView web = content.getChildCount() == 0 ? null : (WebView) content.getChildAt(0);
        return web == null || shadowOf(web).getLastLoadedUrl() == null ? null : web;
    }

    /** Does what the page at the loaded URL does: its script hands its answer to the IamPort bridge. */
    private static void runPage(OneStoreExActivity page) throws Exception {
        Host.waitFor(() -> loaded(page) != null);
        WebView web = loaded(page);
        String html = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        Matcher call = Pattern.compile("IamPort\\.onResult\\((true|false), (\".*\")\\);").matcher(html);
        assertTrue(html, call.find());
        ((OneStoreExActivity.JsBridge) shadowOf(web).getJavascriptInterface("IamPort"))
                .onResult(Boolean.parseBoolean(call.group(1)), new JSONArray("[" + call.group(2) + "]").getString(0));
        Host.waitFor(page::isFinishing);
    }

    private <T extends BillingCallback.BillingResult> BillingCallback<T> callback() {
        answer = null;
        return new BillingCallback<T>() {
            @Override
            public void onResult(T result) {
                answer = result;
            }
        };
    }

    private BillingCallback.BillingResult result() {
        Host.waitFor(() -> answer != null);
        return answer;
    }

    /** The payload of a {key, data} answer whose key is the HMAC-SHA256 of data with the api key. */
    private static JSONObject signed(String keyData) throws Exception {
        JSONObject signed = new JSONObject(keyData);
        byte[] data = Base64.decode(signed.getString("data"), Base64.DEFAULT);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Host.API_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertArrayEquals(mac.doFinal(data), Base64.decode(signed.getString("key"), Base64.DEFAULT));
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
