/** Stand-in for the Facebook SDK: holds the app id and whether the SDK was initialized. */
package com.facebook;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class FacebookSdk {
    private static volatile String applicationId;
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (initialized) {
            return;
        }
        // Unlike the Facebook SDK, the app id here comes only from setApplicationId, never from
        // manifest meta-data.
        if (TextUtils.isEmpty(applicationId)) {
            throw new FacebookException("A Facebook app id must be set before sdkInitialize.");
        }
        initialized = true;
        Log.i("FacebookSdk", "sdkInitialize: app " + applicationId + " for " + context.getPackageName());
    }
}
