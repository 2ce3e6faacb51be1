/*
 * Tells the server the user left the channel; it adds no fields of its own and parses no answer.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

/**
 * Tells the server the user left the channel.
 */
public final class LeaveChannel extends Request<LeaveChannel> {

    @Override
    protected String getPath() {
        return "/channel/leave";
    }
}
