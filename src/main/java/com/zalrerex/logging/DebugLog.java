/*
 * Wraps android.util.Log so that nothing is written until setEnabled(true) is called, because
 * logging starts disabled.
 */
package com.zalrerex.logging;

import android.util.Log;

public final class DebugLog {
    private static boolean enabled = false;
    private static String logTag = "ZalreRexManager";

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

    public static int logVerbose(String msg) {
        // Returns Log's result when logging is enabled, or 0 when nothing is written. The
        // one-argument forms use the fixed default tag.
        return enabled ? Log.v(logTag, msg) : 0;
    }

    public static int logVerbose(String tag, String msg) {
        return enabled ? Log.v(tag, msg) : 0;
    }

    public static int logDebug(String msg) {
        return enabled ? Log.d(logTag, msg) : 0;
    }

    public static int logDebug(String tag, String msg) {
        return enabled ? Log.d(tag, msg) : 0;
    }
}
