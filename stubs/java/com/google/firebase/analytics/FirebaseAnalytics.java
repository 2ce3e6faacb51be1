/** Stand-in for Firebase Analytics: logs each event it is given, with its parameters. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final String packageName;

    private FirebaseAnalytics(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only writes to the log, unlike Firebase Analytics, where the event is stored and uploaded.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(packageName).append(": ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i("FirebaseAnalytics", text.toString());
    }

    public static final class Event {
        public static final String APP_OPEN = "app_open";

        private Event() {
        }
    }
}
