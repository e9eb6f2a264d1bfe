package com.q1.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged-in account on the device. AccountStore, UserStore, TokenStore and the account
 * getters of ToastUtil read the same stored values.
 */
public final class UserManager {
    static final String USER_ID = "user_id";
    static final String USER_TYPE = "user_type";
    static final String VISITOR = "visitor";
    static final String ACCOUNT = "account";
    static final String OPEN_INFO = "open_info";
    static final String TOKEN_TIME = "token_time";
    static final String LOGIN_TYPE = "login_type";

    private static final UserManager instance = new UserManager();

    private UserManager() {
    }

    public static UserManager getInstance() {
        return instance;
    }

    public SharedPreferences prefs() {
        return SdkInternal.getInstance().getContext().getSharedPreferences("q1_sdk", Context.MODE_PRIVATE);
    }

    /**
     * The server's user name of the account, sent as UserID in account requests.
     */
    public String getUserId() {
        return prefs().getString(USER_ID, "");
    }

    /**
     * Keeps the name the player typed; the password is not kept.
     */
    public void saveCredentials(String account, String password, boolean save) {
        prefs().edit().putString(ACCOUNT, account).apply();
    }

    /**
     * User type 0 is a visitor account. Another account starts without the real-name mark.
     */
    public void saveUserId(String userId, int userType) {
        SharedPreferences.Editor editor = prefs().edit();
        if (!userId.equals(getUserId())) {
            editor.remove(LOGIN_TYPE);
        }
        editor.putString(USER_ID, userId).putInt(USER_TYPE, userType)
                .putBoolean(VISITOR, userType == 0 && !userId.isEmpty()).apply();
    }

    /**
     * The open info is the session token; saving it starts its 24-hour validity.
     */
    public void saveOpenInfo(String openInfo) {
        prefs().edit().putString(OPEN_INFO, openInfo)
                .putLong(TOKEN_TIME, System.currentTimeMillis() / 1000).apply();
        TokenStore.getInstance().clear();
    }

    public void saveSettings(int isLock, boolean oneClickLogin, boolean isReceiveMsg) {
        prefs().edit().putInt("is_lock", isLock).putBoolean("one_click", oneClickLogin)
                .putBoolean("receive_msg", isReceiveMsg).apply();
    }

    public void setBound(boolean visitor) {
        prefs().edit().putBoolean(VISITOR, visitor).apply();
    }

    /**
     * Forgets the logged-in account.
     */
    public void clear() {
        prefs().edit().remove(USER_ID).remove(USER_TYPE).remove(VISITOR).remove(ACCOUNT)
                .remove(OPEN_INFO).remove(TOKEN_TIME).remove(LOGIN_TYPE).apply();
        TokenStore.getInstance().clear();
    }
}
