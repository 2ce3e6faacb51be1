/** Stand-in for the X3D engine's LogHelper: writes the engine's log lines to android.util.Log. */
package com.xzg.x3dgame.lib;

import android.util.Log;

public final class LogHelper {

    private LogHelper() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
