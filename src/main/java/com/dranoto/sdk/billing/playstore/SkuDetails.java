/*
 * Parses one SKU details JSON string, keeping the raw text and its productId; the item type
 * argument is not stored.
 */
package com.dranoto.sdk.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "WeakerAccess", "rawtypes" })
public class SkuDetails {
    String productId;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        // A missing productId does not throw here; only malformed JSON makes the constructor
        // throw.
        productId = o.optString("productId");
    }

    public String getProductId() { return productId; }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
