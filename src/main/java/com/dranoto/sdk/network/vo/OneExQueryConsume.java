/*
 * Fetches the unconsumed orders as a JSON array whose entries have the same shape OneExConsume
 * takes.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the signed-in user's paid OneStore orders not consumed yet.
 */
public final class OneExQueryConsume extends Request<OneExQueryConsume> {

    private JSONArray result;

    /** The orders, each {"productId":..,"orderId":..}; empty when none. */
    public JSONArray getResult() {
        return result;
    }

    @Override
    protected String getPath() {
        return "/onestore/query";
    }

    @Override
    protected void parseData(JSONObject answer) throws JSONException {
        // getJSONArray throws when "data" is absent or not an array, so result stays null until a
        // parse succeeds.
        result = answer.getJSONArray("data");
    }
}
