package com.q1.sdk.http;

import android.app.Activity;

import com.q1.sdk.core.Logger;

import java.util.UUID;

/**
 * The reporting session: an id sent with the online-time report. init starts one for the host
 * activity; reset (a region change) starts a new one.
 */
public class SessionManager {
    private static volatile String sessionId = "";

    public static void init(Activity activity) {
        reset();
        Logger.debug("session " + sessionId + " in " + activity.getClass().getSimpleName());
    }

    public static void reset() {
        sessionId = UUID.randomUUID().toString();
    }

    public static String getSessionId() {
        return sessionId;
    }
}
