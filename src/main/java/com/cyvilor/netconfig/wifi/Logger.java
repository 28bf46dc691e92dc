/*
 * Thin wrapper over android.util.Log: warnings and debug lines share the "netconfig" tag, while
 * logInfo takes the caller's own tag.
 */
package com.cyvilor.netconfig.wifi;

import android.util.Log;

/**
 * The app's logging, over android.util.Log.
 */
public class Logger {
    private static final String TAG = "netconfig";

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
