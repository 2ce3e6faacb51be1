/**
 * Stand-in for the Facebook SDK: the token a sign-in gives, good for 60 days. It keeps the
 * profile the sign-in named, which GraphRequest serves for "me".
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

public final class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static volatile AccessToken current;

    private final String token = UUID.randomUUID().toString();
    private final String applicationId;
    private final String userId;
    private final Date expires = new Date(System.currentTimeMillis() + LIFETIME_MS);
    final JSONObject profile;

    public AccessToken(String applicationId, String userId, JSONObject profile) {
        this.applicationId = applicationId;
        this.userId = userId;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Unlike the Facebook SDK, this stub only swaps a static field: it neither caches the token in
     * shared preferences nor notifies trackers.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "token=" + token + " app=" + applicationId + " user=" + userId + " expires=" + expires;
    }
}
