/*
 * Base activity for store billing screens, adding locale handling from LocaleActivity plus static
 * helpers for signed payloads and error reporting. The helpers forward to BillingJsonHelper, which
 * is package-private, so subclasses outside this package can reach it only through these protected
 * methods. Subclasses supply reportError, and reportErrorCode turns a numeric code into a message
 * before calling it.
 */
package com.dranoto.sdk.billing;

import com.dranoto.sdk.LocaleActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingStoreBase extends LocaleActivity implements BillingStore {

    /**
     * Declares JSONException because the helper may rethrow it without declaring it, and this lets
     * callers catch it.
     */
    protected static JSONObject toOrderJson(String orderId, String channel) throws JSONException {
        return BillingJsonHelper.toOrderJson(orderId, channel);
    }

    protected static String getSignedData(String signedData) {
        return BillingJsonHelper.getKeyDataJson(signedData);
    }

    protected static String getBillingPayload(String billingToken, String receipt) {
        return BillingJsonHelper.buildBillingTokenJson(billingToken, receipt);
    }

    protected static String getReceiptPayload(String market, JSONArray array, String userId) {
        return BillingJsonHelper.buildReceiptJson(market, array, userId);
    }

    protected abstract void reportError(int errorCode, String message);

    /**
     * Codes not listed keep "Unknown error"; for example, 1002 reports "network error" and 7
     * reports "Unknown error", and the original code is passed on in both cases.
     */
    protected void reportErrorCode(int errorCode) {

        String message = "Unknown error";
        switch (errorCode) {
            case 3:
                message = "Parsing error : payload"; break;
            case 10:
                message = "Parsing error : purchase result data"; break;
            case 20:
                message = "Parsing error : query result data"; break;
            case 520:
                message = "need to update OneStore service app"; break;
            case 510:
                message = "Abnormal app requested purchase"; break;
            case 5:
                message = "not found purchase key in string resources"; break;
            case 1001:
                message = "server error"; break;
            case 1002:
                message = "network error"; break;
            case 2:
                message = "Parameter is null"; break;
            case 4:
                message = "Product id is null"; break;
            case 1:
                message = "Service disconnected"; break;
            case 12:
                message = "Invalid product id"; break;
            case 500:
                message = "Unable to connect to one store service"; break;
        }

        reportError(errorCode, message);
    }
}
