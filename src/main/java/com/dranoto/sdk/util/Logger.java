/*
 * Thin wrappers over android.util.Log with one process-wide switch. Once setReleaseMode runs, d, v
 * and their long-named aliases print nothing for the rest of the process. info, warn, error and
 * log always print.
 */
package com.dranoto.sdk.util;

import android.util.Log;

/**
 * SDK log over android.util.Log. Debug and verbose lines are dropped in release mode.
 */
public final class Logger {
    /**
     * Volatile so a switch made on one thread is seen by logging threads; nothing sets it back to
     * false, so release mode lasts for the process.
     */
    private static volatile boolean releaseMode;

    private Logger() {
    }

    static void setReleaseMode() {
        releaseMode = true;
    }

    public static void d(String tag, String msg) {
        if (!releaseMode) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (!releaseMode) {
            Log.v(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * An error line with the stack of the caller.
     */
    public static void errorDetail(String tag, String msg) {
        // The Throwable is created only to carry the current stack into the log line; it is never
        // thrown.
        Log.e(tag, msg, new Throwable(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
