/*
 * Holds process-wide network settings: a release flag that stays set once set, and the platform
 * server address, read from the host app's resources on every call.
 */
package com.dranoto.sdk.network;

import android.app.Application;

import com.dranoto.sdk.PangApplication;

/**
 * Network settings: the platform server's address comes from the app's string resource
 * dranoto_server_url (for example "http://127.0.0.1:18080").
 */
public final class Constants {

    private static volatile boolean releaseMode;

    private Constants() {
    }

    public static void setReleaseMode() {
        releaseMode = true;
    }

    public static boolean isReleaseMode() {
        return releaseMode;
    }

    /**
     * The server address without a trailing slash; null when the app has no dranoto_server_url.
     */
    public static String getServerUrl() {
        Application app = PangApplication.getApplication();
        // The resource is looked up by name because it belongs to the app, not the SDK; an id of 0
        // means the app defines none.
        int id = app.getResources().getIdentifier("dranoto_server_url", "string", app.getPackageName());
        if (id == 0) {
            return null;
        }
        String url = app.getString(id);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The OneStore payment page; OneStoreExActivity appends "?install=...&billing_token=...".
     */
    public static String getPaymentUrl() {
        return getServerUrl() + "/onestore/payment";
    }
}
