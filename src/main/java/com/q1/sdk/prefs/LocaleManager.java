package com.q1.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.TokenStore;

/**
 * The saved language code (1 zh-CN, 2 zh-TW, else en) and the e-mail of the last sign-in.
 */
public class LocaleManager {
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_EMAIL = "email";

    private static SharedPreferences prefs() {
        return SdkInternal.getInstance().getContext().getSharedPreferences("q1_sdk_locale", Context.MODE_PRIVATE);
    }

    /**
     * -1 when none was saved.
     */
    public static int getLanguage() {
        return prefs().getInt(KEY_LANGUAGE, -1);
    }

    public static void setLanguage(int code) {
        prefs().edit().putInt(KEY_LANGUAGE, code).apply();
    }

    public static String getToken() {
        return TokenStore.getInstance().getToken();
    }

    public static void saveEmail(String email) {
        prefs().edit().putString(KEY_EMAIL, email).apply();
    }
}
