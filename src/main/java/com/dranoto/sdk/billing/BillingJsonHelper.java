/*
 * Builds the JSON strings sent with billing requests, wrapping each payload as a signed object
 * with key and data members. The receipt and billing-token builders first gather their fields into
 * a JSONObject, turn it into a string and pass it to buildKeyDataJson, which signs it with
 * AppSession's sign. JSONException is never declared, because sneakyThrow rethrows it unchanged as
 * if it were unchecked.
 */
package com.dranoto.sdk.billing;

import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.Signer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BillingJsonHelper extends AppSession {

    private static Signer.SignedData loadKeyPair(String dataToSign) {
        return sign(dataToSign);
    }

    protected static JSONObject toOrderJson(String orderId, String channel) {
        try {
            // Produces an object with "o" set to orderId and "c" set to channel; with org.json a
            // null value leaves the key out, so a null orderId omits "o".
            return new JSONObject()
                    .put("o", orderId)
                    .put("c", channel);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    private static String buildKeyDataJson(String dataToSign) {
        try {
            // The signer's key and data fields become the two members of the returned JSON text.
            Signer.SignedData keyPair = loadKeyPair(dataToSign);
            return new JSONObject()
                    .put("key", keyPair.key)
                    .put("data", keyPair.data)
                    .toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    protected static String getKeyDataJson(String dataToSign) {
        return buildKeyDataJson(dataToSign);
    }

    protected static String buildBillingTokenJson(String token, String receipt) {
        try {
            JSONObject data = new JSONObject()
                    .put("billing_token", token)
                    .put("receipt", receipt);
            return buildKeyDataJson(data.toString());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    protected static String buildReceiptJson(String market, JSONArray receipt, String userToken) {
        try {
            JSONObject data = new JSONObject()
                    .put("market", market)
                    .put("user_token", userToken)
                    .put("receipt", receipt);
            return buildKeyDataJson(data.toString());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // 검사 예외를 선언 없이 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so that callers can write throw sneakyThrow(e) and
        // the compiler sees the branch end; the cast to T is unchecked, so the original exception
        // is thrown as is.
        throw (T) thrown;
    }
}
