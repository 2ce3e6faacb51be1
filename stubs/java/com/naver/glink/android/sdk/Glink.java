/**
 * Stand-in for the Naver Cafe SDK (Glink): keeps the values it was initialised with and whether
 * the cafe home and the widget are shown; stopping a shown home tells the stopped listener.
 * Nothing is drawn or sent anywhere.
 */
package com.naver.glink.android.sdk;

import android.content.Context;
import android.util.Log;

public final class Glink {
    private static final String TAG = "Glink";

    private static String clientId;
    private static String clientSecret;
    private static int serviceId;
    private static boolean homeShown;
    private static boolean widgetShown;
    private static OnSdkStoppedListener stoppedListener;

    private Glink() {
    }

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public static void init(Context context, String id, String secret, int cafeServiceId) {
        clientId = id;
        clientSecret = secret;
        serviceId = cafeServiceId;
        Log.i(TAG, "init: clientId=" + id + " serviceId=" + cafeServiceId);
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        stoppedListener = listener;
    }

    public static void startHome(Context context) {
        if (!isInitialized()) {
            Log.w(TAG, "startHome before init, ignored");
            return;
        }
        // Only sets a flag, where the Naver Cafe SDK opens its cafe home screen.
        homeShown = true;
        Log.i(TAG, "startHome");
    }

    /** Closes the cafe home; when it was shown, the stopped listener is told. */
    public static void stop(Context context) {
        boolean wasShown = homeShown;
        homeShown = false;
        Log.i(TAG, "stop: home was " + (wasShown ? "shown" : "not shown"));
        if (wasShown && stoppedListener != null) {
            stoppedListener.onSdkStopped();
        }
    }

    public static void startWidget(Context context) {
        if (!isInitialized()) {
            Log.w(TAG, "startWidget before init, ignored");
            return;
        }
        widgetShown = true;
        Log.i(TAG, "startWidget");
    }

    public static void stopWidget(Context context) {
        widgetShown = false;
        Log.i(TAG, "stopWidget");
    }

    private static boolean isInitialized() {
        return serviceId != 0 && clientId != null && clientSecret != null;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static int getServiceId() {
        return serviceId;
    }

    public static boolean isHomeShown() {
        return homeShown;
    }

    public static boolean isWidgetShown() {
        return widgetShown;
    }
}
