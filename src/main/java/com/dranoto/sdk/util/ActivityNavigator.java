/*
 * Static helpers tied to the app's own package: leaving the game, opening a store page or this
 * app's settings, hashing the signing certificate, and reading the debuggable flag and the
 * installing store. openStore without a url asks AppSession for the store url, which consults
 * StoreDetector, so the page follows the installer.
 */
package com.dranoto.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.dranoto.sdk.PangApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Leaving the game, and opening the store and the system settings for it.
 */
public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    /**
     * Ends the game's activities.
     */
    public static void finish(Activity activity) {
        activity.finishAffinity();
    }

    /**
     * Opens the url; a null url opens this app's store page.
     */
    public static void openStore(Activity activity, String url) {
        if (url == null) {
            // For example, a package installed by one of the three OneStore installers gets the
            // OneStore detail page; any other package gets the Play Store page.
            url = AppSession.currentSession().getAppInfo().getStoreUrl();
        }
        // Nothing checks that some activity handles the intent; when none does, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the system's details page of this app, where permissions can be granted.
     */
    public static void openAppSettings(Activity activity) {
        // The "package" Uri with this app's package name points the settings screen at this app;
        // the fragment is null.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * Base64 of the SHA-1 of the app's signing certificate; null when the app has none.
     */
    @SuppressWarnings("deprecation")
    public static String getKeyHash(Context context) {
        try {
            // GET_SIGNATURES is deprecated, hence the suppression; only the first signature is
            // hashed.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            Signature signature = info.signatures[0];
            // "SHA" selects SHA-1 in the standard providers; its 20-byte digest becomes a
            // 28-character Base64 string, with NO_WRAP keeping it on one line.
            MessageDigest md = MessageDigest.getInstance("SHA");
            return Base64.encodeToString(md.digest(signature.toByteArray()), Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static final class BuildInfo {

        private BuildInfo() {
        }

        public static BuildDetails getDetails(Context context) {
            ApplicationInfo info = context.getApplicationInfo();
            // The manifest's debuggable bit decides the build type: set gives "debug", clear gives
            // "release".
            return new BuildDetails((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        public static final class BuildDetails {
            private final boolean debuggable;

            BuildDetails(boolean debuggable) {
                this.debuggable = debuggable;
            }

            public String getBuildType() {
                return debuggable ? "debug" : "release";
            }

            public boolean isDebuggable() {
                return debuggable;
            }
        }
    }

    public static final class StoreDetector {
        private static final int STORE_NONE = 0;
        private static final int STORE_PLAY = 1;
        private static final int STORE_ONESTORE = 2;

        private StoreDetector() {
        }

        /**
         * 1 when the Play Store installed the package, 2 when OneStore did, else 0.
         */
        @SuppressWarnings("deprecation")
        public static int detectStore(String packageName) {
            // A null installer, as when none is recorded, matches no name below and gives 0.
            String installer;
            try {
                installer = PangApplication.getApplication().getPackageManager()
                        .getInstallerPackageName(packageName);
            } catch (IllegalArgumentException e) {
                // The package is not installed.
                return STORE_NONE;
            }
            if ("com.android.vending".equals(installer)) {
                return STORE_PLAY;
            }
            // Exact matches only: these three installer names give 2, and any other name gives 0.
            if ("com.skt.skaf.A000Z00040".equals(installer)
                    || "com.kt.olleh.storefront".equals(installer)
                    || "com.lguplus.appstore".equals(installer)) {
                return STORE_ONESTORE;
            }
            return STORE_NONE;
        }
    }
}
