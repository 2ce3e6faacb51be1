/*
 * Sends the user's channel heartbeat with the channel id and reads back the interval until the
 * next one. The id is volatile and has a setter, so one instance can be reused as the user moves
 * between channels. Each parse replaces the response.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The heartbeat of the signed-in user in a channel; the answer names the seconds until the next.
 */
public final class InTheChannel extends Request<InTheChannel> {

    private volatile String channelId;
    private Response response;

    public InTheChannel(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Response getResponse() {
        return response;
    }

    @Override
    protected String getPath() {
        return "/channel/in";
    }

    @Override
    protected void putFields(JSONObject body) throws JSONException {
        // A null id adds no "channel_id" key, since JSONObject.put with a null value removes the
        // mapping.
        body.put("channel_id", channelId);
    }

    @Override
    protected void parseData(JSONObject answer) throws JSONException {
        // optInt falls back to -1 when "interval" is missing or not a number, while a missing
        // "data" object throws JSONException.
        response = new Response(answer.getJSONObject("data").optInt("interval", -1));
    }

    public static final class Response {
        private final int interval;

        Response(int interval) {
            this.interval = interval;
        }

        /** Seconds until the next heartbeat; -1 lets the client pick. */
        public int getInterval() {
            return interval;
        }
    }
}
