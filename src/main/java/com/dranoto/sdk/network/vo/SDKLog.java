/*
 * Builds one log request per SDK event. The Builder gathers key-value pairs, and build turns them
 * into a JSONObject, which putFields sends together with the flag and name. The constructor is
 * private, so the Builder is the only way to make one.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A log line of one SDK event for the server: the event's debug flag, its name and its values.
 */
public final class SDKLog extends Request<SDKLog> {

    private final int flag;
    private final String name;
    private final JSONObject values;

    private SDKLog(int flag, String name, JSONObject values) {
        this.flag = flag;
        this.name = name;
        this.values = values;
    }

    @Override
    protected String getPath() {
        return "/sdk/log";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        body.put("flag", flag).put("name", name).put("values", values);
    }

    public static final class Builder {
        private final int flag;
        private final String name;
        /**
         * A LinkedHashMap keeps the order of the puts; a repeated key keeps its first place but
         * takes the last value.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder(int flag, String name) {
            this.flag = flag;
            this.name = name;
        }

        public Builder put(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder put(String key, int value) {
            values.put(key, value);
            return this;
        }

        public Builder put(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public SDKLog build() {
            // The map is copied into a new JSONObject here, so puts made after build do not change
            // the built log.
            return new SDKLog(flag, name, new JSONObject(values));
        }
    }
}
