/*
 * Request for /billing/payload. putFields adds the market, product_id and the payload nested as a
 * JSON object, and the data.billing_token of a success answer becomes the Result.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a purchase on the server: the market ("google" or "onestore"), the product and the order
 * payload; the answer's billing token names the purchase.
 */
public final class BillingPayload extends Request<BillingPayload> {

    private final String market;
    private final String productId;
    private final JSONObject payload;
    /**
     * Null until an answer with code 0 has been parsed. A 200 success answer without
     * data.billing_token fails parsing, and Request then reports BAD_ANSWER instead.
     */
    private Result result;

    public BillingPayload(String market, String productId, JSONObject payload) {
        this.market = market;
        this.productId = productId;
        this.payload = payload;
    }

    public Result getResult() {
        return result;
    }

    @Override
    protected String getPath() {
        return "/billing/payload";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        // The payload goes in as a JSON object, not as text; a null payload leaves the key out,
        // because JSONObject.put removes a key given null.
        body.put("market", market).put("product_id", productId).put("payload", payload);
    }

    @Override
    protected void parseData(JSONObject answer) throws JSONException {
        result = new Result(answer.getJSONObject("data").getString("billing_token"));
    }

    public static final class Result {
        private final String billingToken;

        Result(String billingToken) {
            this.billingToken = billingToken;
        }

        public String getBillingToken() {
            return billingToken;
        }
    }
}
