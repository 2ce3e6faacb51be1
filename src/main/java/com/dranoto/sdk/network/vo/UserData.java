/*
 * Sends a JSON object of game data under the "data" key, built from a JSON string or given as an
 * object.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports game data of the signed-in user, for example {"level":12}.
 */
public final class UserData extends Request<UserData> {

    private final JSONObject data;

    /**
     * Throws JSONException when the string is not a JSON object, so bad input fails at
     * construction.
     */
    public UserData(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public UserData(JSONObject data) {
        this.data = data;
    }

    @Override
    protected String getPath() {
        return "/user/data";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        body.put("data", data);
    }
}
