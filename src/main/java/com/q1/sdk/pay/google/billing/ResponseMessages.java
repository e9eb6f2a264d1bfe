package com.q1.sdk.pay.google.billing;

/**
 * Readable text for a billing response code: the store's codes 0..8 and the helper's own
 * negative codes.
 */
public class ResponseMessages {
    private static final String[] STORE_MESSAGES = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item Unavailable", "Developer Error", "Error",
            "Item Already Owned", "Item Not Owned"};

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < STORE_MESSAGES.length) {
            return code + ":" + STORE_MESSAGES[code];
        }
        if (code == -1002) {
            return code + ":Bad response received";
        }
        return code + ":Unknown";
    }
}
