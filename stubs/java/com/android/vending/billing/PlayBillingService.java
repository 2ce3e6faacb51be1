/**
 * Stand-in for the Play billing service: an in-process store of this app's in-app items. It
 * answers unpaid: nothing is owned and a buy comes back cancelled by the user. Only a test's own
 * setPaid(sku, key) makes the next buy of that item paid; that purchase is signed (SHA1withRSA)
 * with the private key the test supplies, is owned until consumed, and a second buy of an owned
 * item is refused.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayBillingService {
    private static final String TAG = "PlayBillingService";

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    public static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String EXTRA_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** sku -> key that signs the next (paid) buy of it. */
    private static final Map<String, PrivateKey> paidSkus = new HashMap<>();
    /** sku -> {purchase json, signature, token} of the owned, unconsumed purchases. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static int orderCount;

    private PlayBillingService() {
    }

    /** A test's call: the next buy of sku is paid and signed with signingKey. */
    public static synchronized void setPaid(String sku, PrivateKey signingKey) {
        paidSkus.put(sku, signingKey);
        Log.i(TAG, "setPaid: " + sku);
    }

    /** The owned purchases, each {purchase json, signature}. */
    public static synchronized List<String[]> getPurchases() {
        List<String[]> list = new ArrayList<>();
        for (String[] item : owned.values()) {
            list.add(new String[]{item[0], item[1]});
        }
        Log.i(TAG, "getPurchases: " + list.size());
        return list;
    }

    /** What the buy screen gives back: a result code and data with the response code. */
    public static synchronized BuyResult buy(String packageName, String sku, String developerPayload) {
        Intent data = new Intent();
        if (owned.containsKey(sku)) {
            Log.i(TAG, "buy: " + sku + " already owned");
            data.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_ITEM_ALREADY_OWNED);
            return new BuyResult(Activity.RESULT_OK, data);
        }
        PrivateKey key = paidSkus.remove(sku);
        if (key == null) {
            Log.i(TAG, "buy: " + sku + " not paid");
            data.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_USER_CANCELED);
            return new BuyResult(Activity.RESULT_CANCELED, data);
        }
        String token = UUID.randomUUID().toString();
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orderCount))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(json, key);
        owned.put(sku, new String[]{json, signature, token});
        Log.i(TAG, "buy: " + sku + " paid");
        data.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_OK);
        data.putExtra(EXTRA_PURCHASE_DATA, json);
        data.putExtra(EXTRA_DATA_SIGNATURE, signature);
        return new BuyResult(Activity.RESULT_OK, data);
    }

    public static synchronized int consume(String token) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[2].equals(token)) {
                owned.remove(entry.getKey());
                Log.i(TAG, "consume: " + entry.getKey());
                return RESPONSE_OK;
            }
        }
        Log.i(TAG, "consume: no item owned with token " + token);
        return RESPONSE_ITEM_NOT_OWNED;
    }

    private static String sign(String data, PrivateKey key) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class BuyResult {
        public final int resultCode;
        public final Intent data;

        BuyResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
