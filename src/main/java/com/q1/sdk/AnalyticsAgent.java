package com.q1.sdk;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.q1.sdk.core.Logger;

/**
 * Foreground session timing of its own, driven like the SDK timers: onPause adds the time since
 * the last resume (the first span starts with the process, from Android 7), onResume (SdkInternal
 * calls it only after a pause) starts a new span, onStop ends the session.
 */
public class AnalyticsAgent {
    private static long resumedAt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? Process.getStartElapsedRealtime() : SystemClock.elapsedRealtime();
    private static long sessionMillis;
    private static boolean paused;

    /**
     * A second pause (or a stop after a pause) adds nothing.
     */
    public static synchronized void onPause() {
        if (paused) {
            return;
        }
        sessionMillis += SystemClock.elapsedRealtime() - resumedAt;
        paused = true;
    }

    public static synchronized void onResume() {
        resumedAt = SystemClock.elapsedRealtime();
        paused = false;
    }

    public static synchronized void onStop() {
        onPause();
        Logger.debug("session seconds: " + getSessionSeconds());
        sessionMillis = 0;
    }

    public static synchronized long getSessionSeconds() {
        return sessionMillis / 1000;
    }
}
