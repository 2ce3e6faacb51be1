/**
 * Stand-in for Firebase Cloud Messaging: getToken answers this process's registration token,
 * made once from random bytes (there is no messaging server here, so no message ever arrives).
 */
package com.google.firebase.messaging;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token;

    /**
     * A new token in every process, unlike Firebase Messaging, whose token stays the same across
     * restarts.
     */
    private FirebaseMessaging() {
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        Log.i("FirebaseMessaging", "getToken");
        return Task.forResult(token);
    }
}
