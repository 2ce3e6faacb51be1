/*
 * Sends both push switches on every call, so a caller changing one passes the current value of the
 * other.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the signed-in account's push settings: push at all, and push at night.
 */
public final class UpdatePushFlag extends Request<UpdatePushFlag> {

    private final boolean push;
    private final boolean night;

    public UpdatePushFlag(boolean push, boolean night) {
        this.push = push;
        this.night = night;
    }

    @Override
    protected String getPath() {
        return "/push";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        // Both booleans are always put, so false is sent as false rather than left out.
        body.put("push", push).put("night", night);
    }
}
