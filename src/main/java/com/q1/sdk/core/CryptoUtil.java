package com.q1.sdk.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes passwords the way the account server expects them: Base64 of the UTF-8 bytes.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    public static String encryptPassword(String password) {
        return encodeBytes(password.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
