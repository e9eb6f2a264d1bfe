package com.q1.sdk.core;

import android.util.Log;

/**
 * Writes the SDK's log lines under the tag "Q1SDK" unless a tag is given.
 */
public final class Logger {
    private static final String TAG = "Q1SDK";

    private Logger() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    /**
     * Records a named value, such as a request time, in the log.
     */
    public static void putValue(String key, String value) {
        Log.v(TAG, key + "=" + value);
    }
}
