/**
 * Stand-in for the X3D engine's PlatformHelper: holds the bridge the game registers and records
 * what the game hands back to the engine (the last login result, how often a relogin was asked).
 */
package com.xzg.x3dgame.lib;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public final class PlatformHelper {
    private static final String TAG = "PlatformHelper";

    private static IQdSDKAbstract bridge;
    private static String[] lastLoginResult;
    private static int reloginCount;

    private PlatformHelper() {
    }

    public static synchronized void init(IQdSDKAbstract sdk, Activity activity) {
        bridge = sdk;
        Log.i(TAG, "init: " + sdk.getClass().getName() + " for " + activity.getClass().getName());
    }

    /** The bridge registered by init, or null. */
    public static synchronized IQdSDKAbstract getBridge() {
        return bridge;
    }

    /** The engine receives the login result as alternating keys and values. */
    public static synchronized void loginResult(String[] result) {
        lastLoginResult = result == null ? null : result.clone();
        Log.i(TAG, "loginResult: " + Arrays.toString(result));
    }

    public static synchronized void relogin() {
        reloginCount++;
        Log.i(TAG, "relogin: " + reloginCount);
    }

    /** A copy of the last login result, or null when none came. */
    public static synchronized String[] getLastLoginResult() {
        return lastLoginResult == null ? null : lastLoginResult.clone();
    }

    public static synchronized int getReloginCount() {
        return reloginCount;
    }
}
