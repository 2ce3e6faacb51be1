/*
 * Posts the provider, id and email to the login path and turns the answer's "data" object into a
 * Result. RequestRecover builds the same Result type, so a login and a recovery give the account
 * in one form. getResult is null until a parse succeeds.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the provider's account in on the platform server. The result tells the account's status
 * ("normal", "withdraw" or "blocked").
 */
public final class RequestLogin extends Request<RequestLogin> {

    private final String provider;
    private final String id;
    private final String email;
    private Result result;

    public RequestLogin(String provider, String id, String email) {
        this.provider = provider;
        this.id = id;
        this.email = email;
    }

    public Result getResult() {
        return result;
    }

    @Override
    protected String getPath() {
        return "/login";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        // Chained puts into one body; a null id or email leaves that key out.
        body.put("provider", provider).put("id", id).put("email", email);
    }

    @Override
    protected void parseData(JSONObject answer) throws JSONException {
        // A missing "data" object throws JSONException here and leaves result null.
        result = new Result(answer.getJSONObject("data"));
    }

    /**
     * The account as the server answers it, for a login or a recovery.
     */
    public static final class Result {
        private final String status;
        private final String email;
        private final String userToken;
        private final String memo;
        private final boolean linked;

        /**
         * The four strings come through the shared optString helper, so every key is read the same
         * way for a login and a recovery.
         */
        Result(JSONObject json) {
            status = optString(json, "status");
            email = optString(json, "email");
            userToken = optString(json, "user_token");
            memo = optString(json, "memo");
            // optBoolean yields false when "linked" is missing or not a boolean, so an answer
            // without it reads as not linked.
            linked = json.optBoolean("linked");
        }

        public String getStatus() {
            return status;
        }

        /** The account's email; the login flow keeps it as the user id. */
        public String getEmail() {
            return email;
        }

        /**
         * The user token the server issued for this login ("user_token"; null unless the status
         * is "normal"). LoginHelper hands it on as the session's user token.
         */
        public String getUserToken() {
            return userToken;
        }

        /** The reason of a block. */
        public String getMemo() {
            return memo;
        }

        public boolean isLinked() {
            return linked;
        }
    }
}
