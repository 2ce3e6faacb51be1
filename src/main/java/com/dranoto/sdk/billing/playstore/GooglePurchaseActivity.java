/*
 * Invisible worker activity for Google Play billing that runs one of three modes chosen by the
 * extra_process extra: query unconsumed purchases, purchase a product, or consume listed
 * purchases. onCreate validates the extras for the mode and starts BillingHelper setup. A
 * successful setup always queries the inventory first, and the inventory callback then branches by
 * mode. Every outcome, success or error, goes to the matching on*Result method of the shared
 * GooglePurchaseManager, after which the activity finishes.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.dranoto.sdk.R;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingStoreBase;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePurchaseActivity extends BillingStoreBase {

  private static final String TAG = "GooglePurchaseActivity";

  /**
   * Lazily caches the process-wide PurchaseManager instance; the cast requires it to be a
   * GooglePurchaseManager.
   */
  private GooglePurchaseManager getPurchaseManager() {
    if (purchaseManager == null) {
      purchaseManager = (GooglePurchaseManager) PurchaseManager.getInstance();
    }
    return purchaseManager;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Logger.debug(TAG, "onNewIntent: ");
  }

  /**
   * State filled in onCreate and the server callback and read by the BillingHelper listeners:
   * processMode picks the branch, productId and payload feed the purchase, purchaseToken comes
   * from the server, and consumableReceipt lists what to consume.
   */
  private BillingHelper billingHelper;
  private int processMode;
  private String productId;
  private String purchaseToken;
  private JSONObject payload;
  private ConsumableReceipt consumableReceipt;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    processMode = getIntent().getIntExtra("extra_process", -1);
    switch (processMode) {
      case PROC_QUERY: // query
        break;

      case PROC_PURCHASE: // purchase
        productId = getIntent().getStringExtra("extra_product_id");
        String developerPayload = getIntent().getStringExtra("extra_payload");
        String userId = getIntent().getStringExtra("extra_channel");
        if (productId == null || developerPayload == null || userId == null) {
          reportErrorCode(2);
          return;
        }
        try {
          payload = toOrderJson(developerPayload, userId);
        } catch (JSONException e) {
          e.printStackTrace();
          reportErrorCode(3);
          return;
        }
        break;

      case PROC_CONSUME: // consume
        // A missing or empty receipt fails with code 2 before any billing setup.
        consumableReceipt = getIntent().getParcelableExtra("extra_consumable");
        if (consumableReceipt == null || consumableReceipt.isEmpty()) {
          reportErrorCode(2);
          return;
        }
        break;

      default:
        Logger.error(TAG, "onCreate: invalid call activity");
        finish();
        break;
    }

    // The license key comes from the google_license_key string resource; an empty key stops the
    // flow with code 5.
    String licenseKey = getString(R.string.google_license_key);
    if (TextUtils.isEmpty(licenseKey)) {
      reportErrorCode(5);
      return;
    }

    try {
      billingHelper = new BillingHelper(getApplication(), licenseKey);
      if (!Constants.isReleaseMode()) {
        billingHelper.setDebugLogging(true);
      }

      billingHelper.startSetup(setupListener);
    } catch (Exception e) {
      e.printStackTrace();
      // An exception from the constructor or from setup goes through the same listener as a failed
      // setup, as response 3, so the caller still gets an error result.
      setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));

    }
  }

  BillingHelper.SetupFinishedListener setupListener = new BillingHelper.SetupFinishedListener() {
    public void onSetupFinished(IabResult result) {
      if (result.isFailure()) {
        reportError(result.getResponse(), result.getMessage());
        return;
      }

      // IAB is fully set up. Now, let's get an inventory of stuff we own.
      queryInventory();
    }
  };

  private void queryInventory() {
    billingHelper.queryInventory(new BillingHelper.QueryInventoryFinishedListener() {
      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isFailure()) { // handle error here
          reportError(result.getResponse(), result.getMessage());
        } else {
          switch (processMode) {
            case PROC_QUERY: // query
              // base64 stays null when nothing is owned, so the query result then carries no
              // payload.
              String base64 = null;
              List<String> allPurchasedSkus = inventory.getAllPurchasedSkus();
              if (allPurchasedSkus.size() > 0) {
                JSONArray purchases = new JSONArray();
                try {
                  for (String sku : inventory.getAllPurchasedSkus()) {
                    // The original JSON of each owned purchase is collected into one array and
                    // encoded with the user key into a google-tagged receipt payload; any failure
                    // here reports code 20.
                    purchases.put(new JSONObject(inventory.getPurchase(sku).getOriginalJson()));
                  }
                  base64 = getReceiptPayload("google", purchases, AppSession.getUserKeyInfo().getUserKey());
                } catch (Exception e) {
                  e.printStackTrace();
                  reportErrorCode(20);
                  return;
                }
                Logger.debug(TAG, "onQueryInventoryFinished: " + purchases.toString());
              }
              getPurchaseManager().onQueryResult(new BillingCallback.QueryResult(base64));
              finish();
              break;

            case PROC_PURCHASE: // purchase
              // In purchase mode the inventory is only checked for success; the purchase itself
              // starts after the server issues a token.
              startPurchaseFlow();
              break;

            case PROC_CONSUME: // consume
              List<String> purchasedSkus = inventory.getAllPurchasedSkus();
              List<Purchase> purchases = new ArrayList<>();
              // Matching walks whichever side is smaller. With 1 owned SKU and 3 receipt entries
              // it walks the 1 owned SKU; with 3 owned and 2 in the receipt it walks the receipt's
              // 2 product ids. In both cases a purchase is kept only when its order id equals the
              // receipt's order id for that product, ignoring case.
              if (purchasedSkus.size() < consumableReceipt.size()) {
                for (String productId : purchasedSkus) {
                  Purchase purchase = inventory.getPurchase(productId);
                  if (purchase.getOrderId() != null
                    && purchase.getOrderId().equalsIgnoreCase(consumableReceipt.getOrderId(productId))
                    ) {
                    purchases.add(purchase);
                  }
                }
              } else {
                Set<String> productIds = consumableReceipt.getProductIdSet();
                for (String productId : productIds) {
                  Purchase purchase = inventory.getPurchase(productId);
                  if (purchase != null && purchase.getOrderId() != null
                    && purchase.getOrderId().equalsIgnoreCase(consumableReceipt.getOrderId(productId))
                    ) {
                    purchases.add(purchase);
                  }
                }
              }
              // No owned purchase matched the receipt, so code 12 is reported and consume is never
              // called.
              if (purchases.size() == 0) {
                reportErrorCode(12);
                return;
              }
              consumePurchases(purchases);
              break;
          }
        }
      }
    });
  }

  private void startPurchaseFlow() {
    new BillingPayload("google",
      productId,
      payload).send(new Request.OnRequestListener<BillingPayload>() {
      @Override
      public void onResponse(BillingPayload request) {
        if (request.isSuccess()) {
          // The server-issued token is kept for purchaseListener, which combines it with the
          // purchase JSON from Play; 1001 is the request code handed to BillingHelper for the Play
          // purchase screen.
          purchaseToken = request.getResult().getBillingToken();
          billingHelper.launchPurchaseFlow(GooglePurchaseActivity.this,
            productId,
            1001,
            purchaseListener,
            payload.toString());
        } else {
          reportError(1001, request.getErrorCode() + ":" + request.getErrorMessage());
        }
      }

      @Override
      public void onFailure(BillingPayload request) {
        reportErrorCode(1002);
      }
    });
  }

  BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
    public void onPurchaseFinished(IabResult result, Purchase purchase) {
      if (result.isFailure()) {
        reportError(result.getResponse(), result.getMessage());
        return;
      }

      try {
        // A successful Play purchase becomes a payload built from the server token and the
        // purchase's original JSON; if building it fails, code 10 is reported.
        getPurchaseManager().onPurchaseResult(new BillingCallback.PurchaseResult(getBillingPayload(purchaseToken, purchase.getOriginalJson())));
        finish();
      } catch (Exception e) {
        e.printStackTrace();
        reportErrorCode(10);
      }
    }
  };

  private void consumePurchases(List<Purchase> purchases) {
    billingHelper.consume(purchases, new BillingHelper.ConsumeFinishedListener() {
      public void onConsumeFinished(List<Purchase> purchases, List<IabResult> results) {
        // Counts only the successful consumptions and reports that count, so a partial failure
        // still produces a ConsumeResult rather than an error.
        int finishedCount = 0;
        for (IabResult result : results) {
          if (result.isSuccess()) {
            finishedCount++;
          }
        }

        getPurchaseManager().onConsumeResult(new BillingCallback.ConsumeResult(finishedCount));
        finish();
      }
    });
  }

  @Override
  protected void reportError(int responseCode, String message) {
    // Errors go to the callback for the current mode; with any other processMode no result is
    // delivered and the activity only finishes.
    switch (processMode) {
      case PROC_QUERY: // query
        getPurchaseManager().onQueryResult(new BillingCallback.QueryResult(responseCode, message));
        break;

      case PROC_PURCHASE: // purchase
        getPurchaseManager().onPurchaseResult(new BillingCallback.PurchaseResult(responseCode, message));
        break;

      case PROC_CONSUME: // consume
        getPurchaseManager().onConsumeResult(new BillingCallback.ConsumeResult(responseCode, message));
        break;
    }
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The Play purchase screen returns here; results that BillingHelper does not handle fall
    // through to the default handling.
    Logger.debug(TAG, "onActivityResult: " + resultCode);
    // Pass on the activity result to the helper for handling
    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
      // not handled by the helper
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (billingHelper != null) {
      // The helper is null when onCreate returned before creating it.
      billingHelper.dispose();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Returning true without calling super consumes every touch event, so the activity's window
    // never reacts to touches while billing runs.
    return true;
  }

  /**
   * Mode values carried in extra_process; any other value, including the -1 default, takes the
   * invalid-call branch in onCreate.
   */
  private static final int PROC_QUERY = 0;
  private static final int PROC_PURCHASE = 1;
  private static final int PROC_CONSUME = 2;

  private GooglePurchaseManager purchaseManager;

  static Intent createPurchaseIntent(Activity activity, String productId, String developerPayload, String userId) {
    return buildFullscreenIntent(activity)
      .setClass(activity, GooglePurchaseActivity.class)
      .putExtra("extra_process", PROC_PURCHASE)
      .putExtra("extra_product_id", productId)
      .putExtra("extra_payload", developerPayload)
      .putExtra("extra_channel", userId);
  }

  static Intent createQueryIntent(Activity activity) {
    return buildFullscreenIntent(activity)
      .setClass(activity, GooglePurchaseActivity.class)
      .putExtra("extra_process", PROC_QUERY);
  }

  /**
   * The receipt travels as a Parcelable extra and is read back with getParcelableExtra in
   * onCreate.
   */
  static Intent createConsumeIntent(Activity activity, ConsumableReceipt receipt) {
    return buildFullscreenIntent(activity)
      .setClass(activity, GooglePurchaseActivity.class)
      .putExtra("extra_process", PROC_CONSUME)
      .putExtra("extra_consumable", receipt);
  }
}
