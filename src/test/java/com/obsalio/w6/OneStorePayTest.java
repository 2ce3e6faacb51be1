/*
 * Runs OneStore external billing end to end against the platform server and a local ReceiptServer.
 * PurchaseManager starts OneStoreExActivity; the test replays the page script's result into the
 * IamPort JavaScript bridge, and the orders then go to the receipt server and are consumed. Every
 * callback made through callback() shares the answer field, which callback() clears and result()
 * waits on, so each call must be followed by result() before the next call starts. Query results
 * arrive signed and are checked with HMAC-SHA256 over API_KEY before use.
 */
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
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingCallback.ConsumeResult;
import com.dranoto.sdk.billing.BillingCallback.QueryResult;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.onestoreex.OneStoreExActivity;
import com.dranoto.stub.ReceiptServer;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Billing on OneStore with external billing: payment page, receipt server, query and consume on the platform server. */
public class OneStorePayTest extends Host {
    /**
     * Listens on the fixed port 18081 with the same API_KEY the signature check uses; a new one is
     * made for each test.
     */
    private ReceiptServer receipts;
    private PurchaseManager store;
    /**
     * The last result delivered to a callback from callback(); null while a call is pending.
     */
    private BillingCallback.BillingResult answer;

    @Before
    public void setUp() throws Exception {
        // Set before startGame, so the installer package is already in place when init runs.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.obsalio.w6", "com.skt.skaf.A000Z00040");
        receipts = new ReceiptServer(18081, API_KEY);
        startGame(false);
        login("u1");
        store = PurchaseManager.getInstance();
    }

    @After
    public void tearDown() {
        receipts.stop();
    }

    @Test
    public void payFromGameForwardsOlderOrderBuysConsumesAndReports() throws Exception {
        server.setPaid("gem_500", true);
        // A purchase made beforehand leaves an older order, which the game-started purchase must
        // forward first.
        assertTrue(pay("gem_500", "older").isSuccess());

        server.setPaid("gem_100", true);
        PlatformHelper.getBridge()._QdopenPay("gem_100", 1, 1100, 0, 3, 1, "", "KRW", "gem", "100 gems", 1100f,
                "r1", "payload-1", "", receipts.getUrl(), "gem_100");
        // The older order is posted before the payment screen opens, so the new order becomes the
        // second post.
        waitFor(() -> receipts.getPosts().size() == 1);
        ActivityController<OneStoreExActivity> payment = startedPayment();
        OneStoreExActivity page = payment.get();
        // the card app comes back through a dranoto_sdk:// link to the page
        waitFor(() -> loaded(page) != null);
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
        // The page has reloaded the URL carried by the link, marker included.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&from=card"));
        runPage(page);

        // Done once both receipts are posted and no order on the server is left unconsumed.
        waitFor(() -> receipts.getPosts().size() == 2 && allConsumed());
        assertEquals("older_order", receipts.getPosts().get(0).get("ac"));
        assertEquals("new_order", receipts.getPosts().get(1).get("ac"));
        assertEquals("com.obsalio.w6", receipts.getPosts().get(1).get("package_name"));
        // The newest Adjust event is the purchase report, with price and currency taken from
        // _QdopenPay.
        AdjustEvent paid = Adjust.getTrackedEvents().get(Adjust.getTrackedEvents().size() - 1);
        assertEquals("o_gem_100", paid.getEventToken());
        assertEquals(1100.0, paid.getRevenue(), 0);
        assertEquals("KRW", paid.getCurrency());
    }

    @Test
    public void queryAndConsumeGoThroughTheServer() throws Exception {
        server.setPaid("gem_100", true);
        server.setPaid("gem_500", true);
        // Two paid, unconsumed orders for the query to return.
        pay("gem_100", "a");
        pay("gem_500", "b");

        store.queryConsumable(main, callback());
        // The query result is a signed {key, data} JSON string; signed verifies it and returns the
        // payload.
        JSONObject payload = signed(((QueryResult) result()).getQueryResult());
        assertEquals("onestore", payload.getString("market"));
        assertEquals("u1@example.com", payload.getString("user_token"));
        JSONArray orders = payload.getJSONArray("receipt");
        assertEquals(2, orders.length());
        JSONObject first = orders.getJSONObject(0);
        JSONObject second = orders.getJSONObject(1);
        // Both consume forms are covered, a receipt object and a product id with an order id; each
        // reports one success.
        store.consume(main, new ConsumableReceipt(first.getString("productId"), first.getString("orderId")), callback());
        assertEquals(1, ((ConsumeResult) result()).getSuccessCount());
        store.consume(main, second.getString("productId"), second.getString("orderId"), callback());
        assertEquals(1, ((ConsumeResult) result()).getSuccessCount());
        store.queryConsumable(main, callback());
        assertTrue(result().isSuccess());
        // A successful query with nothing left to consume gives a null result rather than an empty
        // payload.
        assertNull(((QueryResult) result()).getQueryResult());
    }

    @Test
    public void errorsReachTheCallbacks() throws Exception {
        // Failures without the server come first: 2 for a null payload, 6 when gem_100 was never
        // set paid, and 2 again for an empty receipt.
        assertEquals(2, pay("gem_100", null).getResponse());
        assertEquals(6, pay("gem_100", "p").getResponse());
        store.consume(main, new ConsumableReceipt(), callback());
        assertEquals(2, result().getResponse());
        server.setError("/billing/payload", 500, "down");
        server.setError("/onestore/query", 500, "down");
        server.setError("/onestore/consume", 500, "down");
        // A server error gives 1001 for purchase, query and consume alike; after server.stop, no
        // answer gives 1002.
        assertEquals(1001, pay("gem_100", "p").getResponse());
        store.queryConsumable(main, callback());
        assertEquals(1001, result().getResponse());
        store.consume(main, "gem_100", "ONE-1", callback());
        assertEquals(1001, result().getResponse());
        server.stop();
        assertEquals(1002, pay("gem_100", "p").getResponse());
        store.queryConsumable(main, callback());
        assertEquals(1002, result().getResponse());
        store.consume(main, "gem_100", "ONE-1", callback());
        assertEquals(1002, result().getResponse());
    }

    // ---- helpers ----

    private boolean allConsumed() {
        try {
            // Scans the orders' JSON text for any false consumed flag; the checked exception is
            // rethrown unchecked so the method fits a waitFor condition.
            return !server.getOrders().toString().contains("\"consumed\":false");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Buys through PurchaseManager; the payment screen it starts runs its page when it gets that far. */
    private BillingCallback.BillingResult pay(String productId, String payload) throws Exception {
        store.purchase(main, productId, payload, "S1.1", callback());
        OneStoreExActivity page = startedPayment().get();
        // A purchase can fail before the page loads and answer at once; otherwise the page is run
        // to produce the answer.
        waitFor(() -> answer != null || loaded(page) != null);
        if (answer == null) {
            runPage(page);
        }
        // In both cases the payment screen must be finishing.
        assertTrue(page.isFinishing());
        return result();
    }

    private ActivityController<OneStoreExActivity> startedPayment() {
        // Robolectric only records the intent main started, so the activity is built from that
        // intent here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OneStoreExActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OneStoreExActivity.class, intent).setup();
    }

    private static WebView loaded(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView is the content view's only child; the method returns null until it exists
        // and has loaded a URL.
        WebView web = content.getChildCount() == 0 ? null : (WebView) content.getChildAt(0);
        return web == null || shadowOf(web).getLastLoadedUrl() == null ? null : web;
    }

    /** Does what the page at the loaded URL does: its script hands its answer to the IamPort bridge. */
    private static void runPage(OneStoreExActivity page) throws Exception {
        waitFor(() -> loaded(page) != null);
        WebView web = loaded(page);
        // Fetches the page from its URL and reads the script's call instead of running JavaScript.
        String html = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        // Matches a call such as IamPort.onResult(true, "x"): group 1 is true and group 2 is the
        // quoted string.
        Matcher call = Pattern.compile("IamPort\\.onResult\\((true|false), (\".*\")\\);").matcher(html);
        assertTrue(html, call.find());
        ((OneStoreExActivity.JsBridge) shadowOf(web).getJavascriptInterface("IamPort"))
                .onResult(Boolean.parseBoolean(call.group(1)), new JSONArray("[" + call.group(2) + "]").getString(0));
        waitFor(page::isFinishing);
    }

    private <T extends BillingCallback.BillingResult> BillingCallback<T> callback() {
        // Clearing answer here is why each call needs its own callback() made just before it.
        answer = null;
        return new BillingCallback<T>() {
            @Override public void onResult(T result) { answer = result; }
        };
    }

    private BillingCallback.BillingResult result() {
        waitFor(() -> answer != null);
        return answer;
    }

    /** The payload of a {key, data} answer whose key is the HMAC-SHA256 of data with the api key. */
    private static JSONObject signed(String keyData) throws Exception {
        JSONObject signed = new JSONObject(keyData);
        byte[] data = Base64.decode(signed.getString("data"), Base64.DEFAULT);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(API_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The decoded key must equal the HMAC of the decoded data bytes, compared byte for byte.
        assertArrayEquals(mac.doFinal(data), Base64.decode(signed.getString("key"), Base64.DEFAULT));
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
