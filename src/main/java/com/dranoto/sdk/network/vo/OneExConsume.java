/*
 * Sends the orders to consume, in the shape the caller hands in, and keeps the count the server
 * reports.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes OneStore orders, given as [{"productId":..,"orderId":..}].
 */
public final class OneExConsume extends Request<OneExConsume> {

    /**
     * Kept by reference, not copied, so the array put into the body is the caller's own object.
     */
    private final JSONArray receipt;
    private int result;

    public OneExConsume(JSONArray receipt) {
        this.receipt = receipt;
    }

    /** How many of the orders were consumed. */
    public int getResult() {
        return result;
    }

    @Override
    protected String getPath() {
        return "/onestore/consume";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        body.put("receipt", receipt);
    }

    @Override
    protected void parseData(JSONObject answer) throws JSONException {
        // getInt throws JSONException when "data" is missing or not a number; result stays 0 until
        // a parse succeeds.
        result = answer.getInt("data");
    }
}
