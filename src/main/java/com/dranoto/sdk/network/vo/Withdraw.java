/*
 * Sends the withdrawal of the signed-in account, with one switch, immediately.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdraws the signed-in account. Without "immediately" the account can be recovered at its
 * next login.
 */
public final class Withdraw extends Request<Withdraw> {

    private final boolean immediately;

    public Withdraw(boolean immediately) {
        this.immediately = immediately;
    }

    @Override
    protected String getPath() {
        return "/withdraw";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        // The flag is put whether true or false, so the server always gets an explicit choice.
        body.put("immediately", immediately);
    }
}
