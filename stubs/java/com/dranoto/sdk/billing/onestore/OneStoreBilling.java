/**
 * Stand-in for the OneStore in-app SDK path (not served): every purchase, query and consume
 * answers unpaid, with a failure result (500, cannot connect to the OneStore service). The app
 * sets R.bool.onestore_externalbilling true, so OneStore buys go through OneStorePurchaseManager.
 */
package com.dranoto.sdk.billing.onestore;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.util.Logger;

public final class OneStoreBilling extends PurchaseManager {
    private static final String TAG = "OneStoreBilling";

    private static final int NOT_SERVED = 500;
    private static final String NOT_SERVED_MESSAGE = "Unable to connect to one store service";

    public OneStoreBilling() {
    }

    @Override
    public void purchase(Activity activity,
                         @NonNull String productId,
                         @NonNull String payload,
                         @NonNull String channel,
                         BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);
        Logger.warn(TAG, "purchase " + productId + ": not served");
        BillingCallback.PurchaseResult result = new BillingCallback.PurchaseResult(NOT_SERVED, NOT_SERVED_MESSAGE);
        onPurchaseResult(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public void queryConsumable(@NonNull Activity activity,
                                BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);
        Logger.warn(TAG, "queryConsumable: not served");
        BillingCallback.QueryResult result = new BillingCallback.QueryResult(NOT_SERVED, NOT_SERVED_MESSAGE);
        onQueryResult(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public void consume(@NonNull Activity activity,
                        @NonNull ConsumableReceipt consumableReceipt,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
        Logger.warn(TAG, "consume: not served");
        notServed(callback);
    }

    @Override
    public void consume(@NonNull Activity activity,
                        @NonNull String productId,
                        @NonNull String receiptId,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
        Logger.warn(TAG, "consume " + productId + "/" + receiptId + ": not served");
        notServed(callback);
    }

    private void notServed(BillingCallback<BillingCallback.ConsumeResult> callback) {
        BillingCallback.ConsumeResult result = new BillingCallback.ConsumeResult(NOT_SERVED, NOT_SERVED_MESSAGE);
        onConsumeResult(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
