/**
 * Stand-in for the Adjust SDK: keeps the config it is given, the events it is asked to track
 * (in order) and whether the app is resumed, and logs each call. Nothing is sent anywhere.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static final List<AdjustEvent> trackedEvents = Collections.synchronizedList(new ArrayList<AdjustEvent>());
    private static boolean resumed;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate: " + adjustConfig);
    }

    /**
     * Unlike the Adjust SDK, which queues the event to send to its servers, this stub only keeps
     * it in a list and logs it.
     */
    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "trackEvent before onCreate, dropped: " + event);
            return;
        }
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent: " + event);
    }

    public static void onResume() {
        resumed = true;
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        resumed = false;
        Log.i(TAG, "onPause");
    }

    /** The config given to onCreate, or null. */
    public static AdjustConfig getConfig() {
        return config;
    }

    /** A copy of the events tracked so far, oldest first. */
    public static List<AdjustEvent> getTrackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<>(trackedEvents);
        }
    }

    public static boolean isResumed() {
        return resumed;
    }
}
