/*
 * Posts the email to the recover path and parses the answer's "data" into a RequestLogin.Result,
 * so a recovery and a login give one result type.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes back the withdrawal of the account with this email; the result is the account as after a
 * login.
 */
public final class RequestRecover extends Request<RequestRecover> {

    private final String email;
    private RequestLogin.Result result;

    public RequestRecover(String email) {
        this.email = email;
    }

    public RequestLogin.Result getResult() {
        return result;
    }

    @Override
    protected String getPath() {
        return "/recover";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        body.put("email", email);
    }

    @Override
    protected void parseData(JSONObject answer) throws JSONException {
        // A missing "data" object throws JSONException, and result stays null.
        result = new RequestLogin.Result(answer.getJSONObject("data"));
    }
}
