/*
 * Checks the Play store billing paths at two levels. PurchaseManager calls and the bridge's
 * _QdopenPay launch GooglePurchaseActivity from the game activity. The tests build that activity
 * from the intent the game started. With the empty google_license_key, each such screen finishes
 * at once and the callback gets a failure code. BillingHelper is driven directly with a freshly
 * generated RSA key. PlayBillingService.setPaid marks a SKU as paid and signs it with a given
 * private key. callback() clears answer before each store call, and code() runs the next started
 * purchase screen and waits for answer to be set.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.android.vending.billing.PlayBillingService;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.playstore.BillingHelper;
import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;
import com.dranoto.sdk.billing.playstore.IabResult;
import com.dranoto.sdk.billing.playstore.Inventory;
import com.dranoto.sdk.billing.playstore.Purchase;
import com.dranoto.stub.ReceiptServer;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;

/** Billing on the Play store: the empty licence key stops every store call; BillingHelper over the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private MainActivity game;
    private BillingCallback.BillingResult answer;

    @Before
    public void setUp() {
        // Records the Play store package as this app's installer, the store these tests exercise.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.obsalio.w6", "com.android.vending");
        // This class does not extend Host, so it grants the permissions itself and starts no
        // platform server.
        Host.grantAll();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void payFromGameStopsAtTheMissingLicenceKey() throws Exception {
        // Receipts go to their own server on port 18081, so the test can check that nothing was
        // posted.
        ReceiptServer receipts = new ReceiptServer(18081, Host.API_KEY);
        // Baseline of tracked Adjust events, so the test can check that the failed payment tracked
        // none.
        int events = Adjust.getTrackedEvents().size();
        // The receipt server's URL is passed in, so any receipt post would land where the test can
        // see it.
        PlatformHelper.getBridge()._QdopenPay("gem_100", 1, 1100, 0, 3, 1, "", "KRW", "gem", "100 gems", 1100f,
                "r1", "payload-1", "", receipts.getUrl(), "gem_100");
        // the query and the purchase screen each stop at the empty google_license_key
        for (int i = 0; i < 2; i++) {
            // Each pass takes the next activity the game started: first the query screen, then the
            // purchase screen. isFinishing right after setup shows that each one stopped at once.
            assertTrue(Robolectric.buildActivity(GooglePurchaseActivity.class, started()).setup().get().isFinishing());
        }
        // A condition that is always true makes waitFor idle the main looper once, so anything
        // these screens posted runs before the checks.
        Host.waitFor(() -> true);
        assertTrue(receipts.getPosts().isEmpty());
        assertEquals(events, Adjust.getTrackedEvents().size());
        receipts.stop();
    }

    @Test
    public void storeCallsEndWithError5OrMissingParameters() {
        PurchaseManager store = PurchaseManager.getInstance();
        // Every call here starts a GooglePurchaseActivity. code() runs it and returns the failure
        // response: 5 when all arguments are given, 2 for a null third argument or an empty
        // ConsumableReceipt.
        store.purchase(game, "gem_100", "p", "S1.1", callback());
        assertEquals(5, code());
        store.queryConsumable(game, callback());
        assertEquals(5, code());
        store.consume(game, "gem_100", "GPA.1", callback());
        assertEquals(5, code());
        store.purchase(game, "gem_100", null, "S1.1", callback());
        assertEquals(2, code());
        store.consume(game, new ConsumableReceipt(), callback());
        assertEquals(2, code());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void billingHelperTakesOnlyPaidPurchasesSignedWithItsKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The public half is passed Base64 NO_WRAP as the helper's key, so only purchases signed
        // with key's private half verify.
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        BillingHelper helper = new BillingHelper(game,
                Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));

        // Before setPaid, the flow ends with RESPONSE_USER_CANCELED and gives no purchase.
        Object[] unpaid = buy(helper, "gem_100");
        assertEquals(PlayBillingService.RESPONSE_USER_CANCELED, ((IabResult) unpaid[0]).getResponse());
        assertNull(unpaid[1]);

        // Signing with the matching private key makes the next purchase of gem_100 succeed.
        PlayBillingService.setPaid("gem_100", key.getPrivate());
        Purchase purchase = (Purchase) buy(helper, "gem_100")[1];
        assertEquals("gem_100", purchase.getSku());
        // The inventory query returns the same order id, so the purchase is now owned.
        assertEquals(purchase.getOrderId(), owned(helper).getPurchase("gem_100").getOrderId());
        Object[] consumed = new Object[1];
        // The callback stores the results list, and a non-null value is the done signal for the
        // wait.
        helper.consume(Collections.singletonList(purchase), (purchases, results) -> consumed[0] = results);
        Host.waitFor(() -> consumed[0] != null);
        assertTrue(((List<IabResult>) consumed[0]).get(0).isSuccess());
        // Once consumed, the SKU is gone from the inventory.
        assertNull(owned(helper).getPurchase("gem_100"));

        // paid, but signed with a key that is not the helper's
        PlayBillingService.setPaid("gem_500", generator.generateKeyPair().getPrivate());
        Object[] forged = buy(helper, "gem_500");
        // The signature fails to verify against the helper's key, so the flow reports failure and
        // gives no purchase.
        assertTrue(((IabResult) forged[0]).isFailure());
        assertNull(forged[1]);
    }

    private Intent started() {
        // Takes the next intent the game started and asserts that it targets the purchase screen.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GooglePurchaseActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends BillingCallback.BillingResult> BillingCallback<T> callback() {
        // Clearing answer here makes code() wait for this call's result, not an earlier one.
        answer = null;
        return new BillingCallback<T>() {
            @Override public void onResult(T result) { answer = result; }
        };
    }

    /** Runs the purchase screen the store call started; returns the error code its callback got. */
    private int code() {
        Robolectric.buildActivity(GooglePurchaseActivity.class, started()).setup();
        Host.waitFor(() -> answer != null);
        // A successful result fails the test here. The caller only reads the error code.
        assertTrue(answer.isFailed());
        return answer.getResponse();
    }

    private Object[] buy(BillingHelper helper, String sku) {
        // out[2] is the done flag, because out[0] and out[1] may be null; the purchase is null on
        // failure.
        Object[] out = new Object[3];
        helper.launchPurchaseFlow(game, sku, 1001, (result, purchase) -> {
            out[0] = result;
            out[1] = purchase;
            out[2] = true;
        }, "{\"o\":\"p\"}");
        Host.waitFor(() -> out[2] != null);
        return out;
    }

    private Inventory owned(BillingHelper helper) {
        Inventory[] inventory = new Inventory[1];
        helper.queryInventory((result, inv) -> {
            // The assertion sits inside the callback, so a failed query fails the test.
            assertTrue(result.isSuccess());
            inventory[0] = inv;
        });
        Host.waitFor(() -> inventory[0] != null);
        return inventory[0];
    }
}
