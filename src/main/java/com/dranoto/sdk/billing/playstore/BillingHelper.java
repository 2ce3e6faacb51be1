/*
 * Runs in-app purchases through PlayBillingService and reports them to listeners. Each purchase
 * JSON the service returns, whether from the owned list or from a buy, goes through
 * toVerifiedPurchase. That method checks the signature with the licence key before it builds a
 * Purchase, and failures travel as BillingFailureException carrying the IabResult to report.
 * Service calls run on the caller's thread; only the listener calls are posted to the main thread
 * through post, which drops them once dispose has run. launchPurchaseFlow keeps one request code
 * and listener, which handleActivityResult matches and then clears.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;
import com.dranoto.sdk.util.Logger;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over the Play billing service: setup, the owned purchases, the purchase flow and
 * consuming. Every purchase the service reports is checked against the app's licence key (a Base64
 * X.509 RSA public key, SHA1withRSA); one that does not check out is never taken as paid.
 * Listeners are called on the main thread, and not at all once the helper is disposed.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The helper's own result codes, negative so they stay apart from the 0 to 8 responses that
     * getResponseDesc describes.
     */
    static final int RESULT_BAD_RESPONSE = -1002;
    static final int RESULT_VERIFICATION_FAILED = -1003;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final String packageName;
    private final String licenseKey;
    /**
     * Every listener call is posted through this main-looper handler, so listeners run on the main
     * thread whichever thread called the helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean disposed;

    /**
     * The pending purchase flow is set by launchPurchaseFlow and cleared by handleActivityResult
     * and dispose; a null listener means no flow is pending.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String licenseKey) {
        this.packageName = context.getPackageName();
        this.licenseKey = licenseKey;
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        logDebug("startSetup: " + packageName);
        post(new Runnable() {
            @Override
            public void run() {
                // The result is posted, not given at once, so the listener runs after startSetup
                // returns, on the main thread.
                listener.onSetupFinished(new IabResult(PlayBillingService.RESPONSE_OK, "Setup successful."));
            }
        });
    }

    /** Gets the owned in-app purchases; the query fails when one of them does not verify. */
    public void queryInventory(final QueryInventoryFinishedListener listener) {
        IabResult result;
        final Inventory inventory = new Inventory();
        try {
            // Each item is the purchase JSON followed by its signature. One that fails to verify
            // or parse ends the loop and its failure becomes the result; the listener still gets
            // the inventory holding the purchases added before it.
            for (String[] item : PlayBillingService.getPurchases()) {
                inventory.addPurchase(toVerifiedPurchase(item[0], item[1]));
            }
            result = new IabResult(PlayBillingService.RESPONSE_OK, "Inventory refresh successful.");
        } catch (BillingFailureException e) {
            result = e.getResult();
        }
        logDebug("queryInventory: " + result);
        final IabResult finalResult = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inventory);
            }
        });
    }

    /**
     * Asks the service to buy sku. Its answer comes back through handleActivityResult with the
     * given request code, as a purchase screen's result would.
     */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        logDebug("launchPurchaseFlow: " + sku);
        // These are stored before the buy call so that the posted handleActivityResult finds the
        // flow; a second launch before the answer replaces the first one's code and listener.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // The service answers synchronously with a result code and an Intent, which are replayed
        // through handleActivityResult on a later main-thread turn, the same path an activity
        // result takes.
        final PlayBillingService.BuyResult answer =
                PlayBillingService.buy(activity.getPackageName(), sku, payload);
        post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, answer.resultCode, answer.data);
            }
        });
    }

    /** Returns false when requestCode is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code belongs to the host's own activity results and is left to it.
        // After dispose the listener is null, so every result is refused.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // The listener is cleared before it is called, so a repeated result for the same code is
        // refused and the listener runs once.
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new IabResult(RESULT_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing response extra counts as OK, so the Activity result code alone decides.
        int response = data.getIntExtra(PlayBillingService.EXTRA_RESPONSE_CODE, PlayBillingService.RESPONSE_OK);
        logDebug("handleActivityResult: resultCode=" + resultCode + " response=" + getResponseDesc(response));
        if (resultCode != Activity.RESULT_OK || response != PlayBillingService.RESPONSE_OK) {
            // Example: the user backs out with RESULT_CANCELED and no response extra. The response
            // stays OK from the default, so it is reported as a user cancel rather than an OK with
            // no purchase.
            if (response == PlayBillingService.RESPONSE_OK) {
                response = PlayBillingService.RESPONSE_USER_CANCELED;
            }
            listener.onPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        try {
            // Even a completed purchase is reported only once its signature checks out; a mismatch
            // gives RESULT_VERIFICATION_FAILED and a null purchase.
            Purchase purchase = toVerifiedPurchase(
                    data.getStringExtra(PlayBillingService.EXTRA_PURCHASE_DATA),
                    data.getStringExtra(PlayBillingService.EXTRA_DATA_SIGNATURE));
            listener.onPurchaseFinished(new IabResult(PlayBillingService.RESPONSE_OK, "Success"), purchase);
        } catch (BillingFailureException e) {
            listener.onPurchaseFinished(e.getResult(), null);
        }
        return true;
    }

    public void consume(final List<Purchase> purchases, final ConsumeFinishedListener listener) {
        final List<IabResult> results = new ArrayList<>();
        // Consumes run one by one on the calling thread, and results line up index by index with
        // purchases. A purchase without a token gets RESULT_BAD_RESPONSE and no service call.
        for (Purchase purchase : purchases) {
            String token = purchase.getToken();
            if (TextUtils.isEmpty(token)) {
                results.add(new IabResult(RESULT_BAD_RESPONSE, "No token for " + purchase.getSku()));
                continue;
            }
            int response = PlayBillingService.consume(token);
            logDebug("consume " + purchase.getSku() + ": " + getResponseDesc(response));
            results.add(new IabResult(response, null));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchases, results);
            }
        });
    }

    public void dispose() {
        // Nothing in the shown code clears this flag again, so a disposed helper stays silent.
        disposed = true;
        purchaseListener = null;
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item Unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item Not Owned";
            // Apart from the helper's own negative codes, any code outside 0 to 8 comes back as,
            // for example, "9:Unknown".
            case RESULT_BAD_RESPONSE: return RESULT_BAD_RESPONSE + ":Bad response received";
            case RESULT_VERIFICATION_FAILED: return RESULT_VERIFICATION_FAILED + ":Purchase signature verification failed";
            default: return code + ":Unknown";
        }
    }

    private Purchase toVerifiedPurchase(String json, String signature) throws BillingFailureException {
        // Verification comes before parsing, so JSON whose signature does not match is never read
        // into a Purchase.
        if (!verify(json, signature)) {
            Logger.warn(TAG, "purchase signature does not verify: " + json);
            throw new BillingFailureException(RESULT_VERIFICATION_FAILED, "Signature verification failed.");
        }
        try {
            // Every purchase is typed as in-app, the only item type the helper handles.
            return new Purchase(ITEM_TYPE_INAPP, json, signature);
        } catch (JSONException e) {
            throw new BillingFailureException(RESULT_BAD_RESPONSE, "Failed to parse purchase data.", e);
        }
    }

    /** False for an empty or unreadable key, data or signature, or a signature that does not match. */
    private boolean verify(String data, String signature) {
        // Any empty input fails verification outright, before the crypto calls are reached.
        if (TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and rebuilt on every call. Bad Base64 throws
            // IllegalArgumentException and a key that is not X.509 RSA throws a
            // GeneralSecurityException, and both read as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            // The signature is checked over the UTF-8 bytes of the JSON exactly as received, so
            // the text must be the service's own, not a re-serialised copy.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the call runs, not when it is posted, so dispose also
                // drops calls that were already queued.
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Logger.debug(TAG, msg);
        }
    }
}
