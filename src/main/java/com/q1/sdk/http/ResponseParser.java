package com.q1.sdk.http;

import org.json.JSONObject;

/**
 * Reads the fields of the server's replies.
 */
public final class ResponseParser {
    /**
     * The code of a request that got no reply.
     */
    public static final int NO_REPLY = -100;

    private ResponseParser() {
    }

    public static int getCode(JSONObject json) {
        return json == null ? NO_REPLY : json.optInt("code", NO_REPLY);
    }

    public static String getMessage(JSONObject json) {
        return json.optString("message");
    }

    public static int getUserId(JSONObject json) {
        return json.optInt("userid");
    }

    /**
     * 0 visitor, 1 account, 2 Facebook, 3 Google.
     */
    public static int getUserType(JSONObject json) {
        return json.optInt("usertype");
    }

    public static String getUsername(JSONObject json) {
        return json.optString("username");
    }

    public static boolean isRemember(JSONObject json) {
        return json.optInt("islock") == 1;
    }

    public static int getLoginType(JSONObject json) {
        return json.optInt("pwdstrength");
    }

    public static boolean isAutoLogin(JSONObject json) {
        return json.optInt("oneclick") == 1;
    }

    public static boolean isBindPhone(JSONObject json) {
        return json.optInt("bindphone") == 1;
    }

    /**
     * The session token the game server checks.
     */
    public static String getOpenInfo(JSONObject json) {
        return json.optString("openinfo");
    }
}
