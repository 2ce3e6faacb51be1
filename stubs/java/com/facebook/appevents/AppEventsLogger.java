/** Stand-in for Facebook App Events: logs each event it is given, with its parameters. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /**
     * Unlike the Facebook SDK, this stub sends nothing; it only writes the event to Logcat.
     */
    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder("app ").append(FacebookSdk.getApplicationId())
                .append(" (").append(packageName).append("): ").append(eventName);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                text.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        Log.i("AppEventsLogger", text.toString());
    }
}
