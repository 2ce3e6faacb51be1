/*
 * Holds one purchase the billing service reported. It keeps the JSON text as received, for logging
 * and for getOriginalJson, and the order id, product id and purchase token are read from it once,
 * at construction. BillingHelper builds one only after the signature has verified.
 */
package com.dranoto.sdk.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the Play billing service reported it: the signed JSON and what the SDK
 * reads from it.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String orderId;
    private final String sku;
    private final String token;

    /** Throws JSONException unless jsonPurchaseInfo is a JSON object. */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Each of these is null when its key is absent; BillingHelper.consume refuses a Purchase
        // that has no token.
        orderId = o.optString("orderId", null);
        sku = o.optString("productId", null);
        token = o.optString("purchaseToken", null);
    }

    public String getItemType() { return itemType; }

    public String getOrderId() { return orderId; }

    public String getSku() { return sku; }

    public String getToken() { return token; }

    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
