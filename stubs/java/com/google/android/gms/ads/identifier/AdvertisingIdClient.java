/**
 * Stand-in for Google Play services' AdvertisingIdClient: the advertising id is a random UUID
 * made once per process (there is no Play services device id here).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ADVERTISING_ID = UUID.randomUUID().toString();

    /**
     * Works on any thread and never throws, unlike Play services, which refuses the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        Log.i("AdvertisingIdClient", "getAdvertisingIdInfo for " + context.getPackageName());
        return new Info(ADVERTISING_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
