/*
 * Single entry point for in-app purchases, with the instance chosen by the store the app was
 * installed from. getInstance loads InstanceHolder on first use, and its static block picks a Play
 * Store or OneStore subclass, or leaves null for any other store. The methods here send diagnostic
 * SDKLog records when the matching DebugFlags value is enabled, and purchase and queryConsumable
 * in this class do not call their callbacks. onPurchaseResult and onQueryResult log the success or
 * failure carried by a BillingCallback result object.
 */
package com.dranoto.sdk.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.billing.onestore.OneStoreBilling;
import com.dranoto.sdk.billing.onestoreex.OneStorePurchaseManager;
import com.dranoto.sdk.billing.playstore.GooglePurchaseManager;
import com.dranoto.sdk.util.ActivityNavigator;
import com.dranoto.sdk.util.DebugFlags;
import com.dranoto.sdk.network.vo.SDKLog;

import org.json.JSONArray;

/**
 * 설치된 스토어에 맞는 결제 구현을 제공하는 클래스입니다.
 */
public class PurchaseManager
        extends BillingJsonHelper
        implements BillingStore {

    public static PurchaseManager getInstance() {
        // Returns null when the store is not recognized, so callers must check; the first call
        // needs PangApplication's application to be set, because the holder reads its package
        // name.
        return PurchaseManager.InstanceHolder.instance;
    }

    public void purchase(Activity activity,
                         @NonNull String productId,
                         @NonNull String payload,
                         @NonNull String channel,
                         BillingCallback<BillingCallback.PurchaseResult> callback) {
        // The same value is both the flag that is checked and the first argument of the log
        // builder.
        if (DebugFlags.isEnabled(4)) {
            SDKLog.Builder builder = new SDKLog.Builder(4, "purchase");
            builder.put("productId", productId)
                    .put("channel", channel)
                    .put("payload", payload);

            // Build type and debuggable details are added only when they can be read from the
            // activity.
            ActivityNavigator.BuildInfo.BuildDetails details = ActivityNavigator.BuildInfo.getDetails(activity);
            if (details != null) {
                builder.put("buildType", details.getBuildType())
                        .put("debugable", details.isDebuggable());
            }

            builder.build().send(null);
        }
    }

    public void queryConsumable(@NonNull Activity activity,
                                BillingCallback<BillingCallback.QueryResult> callback) {
        if (DebugFlags.isEnabled(8)) {
            new SDKLog.Builder(8, "queryConsumable").build().send(null);
        }
    }

    protected void onPurchaseResult(BillingCallback.PurchaseResult result) {
        // Success logs the purchase payload, and failure logs the message and response code, each
        // under its own flag.
        if (result.isSuccess()) {
            if (DebugFlags.isEnabled(16384)) {
                new SDKLog.Builder(16384, "onPurchase")
                        .put("result", result.getPurchaseResult()).build().send(null);
            }
        } else {
            if (DebugFlags.isEnabled(32768)) {
                new SDKLog.Builder(32768, "onPurchaseError")
                        .put("message", result.getMessage())
                        .put("response", result.getResponse()).build().send(null);
            }
        }
    }

    protected void onQueryResult(BillingCallback.QueryResult result) {
        if (result.isSuccess()) {
            if (DebugFlags.isEnabled(65536)) {
                new SDKLog.Builder(65536, "onQueryConsumable").build().send(null);
            }
        } else {
            if (DebugFlags.isEnabled(131072)) {
                new SDKLog.Builder(131072, "onQueryConsumableError")
                        .put("message", result.getMessage())
                        .put("response", result.getResponse()).build().send(null);
            }
        }
    }

    /**
     * 영수증에 담긴 일회성 인앱 상품을 소비합니다.
     */
    public void consume(@NonNull Activity activity,
                        @NonNull ConsumableReceipt consumableReceipt,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
    }

    /**
     * 일회성 인앱 상품 항목 (Receipt ID) 를 소비합니다.
     */
    public void consume(@NonNull Activity activity,
                        @NonNull String productId,
                        @NonNull String receiptId,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
    }

    protected static String buildReceiptJson(String market, JSONArray receipt, String userToken) {
        return BillingJsonHelper.buildReceiptJson(market, receipt, userToken);
    }

    protected void onConsumeResult(BillingCallback.ConsumeResult result) {}

    /**
     * Protected so that only the holder and subclasses create instances.
     */
    protected PurchaseManager() {

    }

    private static class InstanceHolder {

        private static PurchaseManager instance;

        static {
            // Runs when InstanceHolder is first loaded by getInstance; JVM class initialization
            // makes this selection happen at most once, even with concurrent callers.
            int store = ActivityNavigator.StoreDetector.detectStore(
                    PangApplication.getApplication().getPackageName());

            // 1: Play 스토어, 2: 원스토어
            switch (store) {
                case 1:
                    instance = new GooglePurchaseManager();
                    break;

                case 2:
                    // A missing or unreadable onestore_externalbilling resource leaves this false,
                    // which selects OneStoreBilling.
                    boolean externalBillingEnabled = false;
                    try {
                        externalBillingEnabled =
                                PangApplication.getApplication()
                                        .getResources().getBoolean(R.bool.onestore_externalbilling);
                    } catch (Exception ignored) {}
                    if (externalBillingEnabled) {
                        instance = new OneStorePurchaseManager();
                    } else {
                        instance = new OneStoreBilling();
                    }
                    break;

                default:
                    // Any store value other than 1 or 2 leaves no instance.
                    instance = null;
            }
        }
    }
}
