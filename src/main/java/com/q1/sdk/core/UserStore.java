package com.q1.sdk.core;

/**
 * The stored account as the bind flows read it.
 */
public final class UserStore {
    private static final UserStore instance = new UserStore();

    private UserStore() {
    }

    public static UserStore getInstance() {
        return instance;
    }

    public String getUserId() {
        return UserManager.getInstance().getUserId();
    }

    public String getAccessToken() {
        return AccountStore.getInstance().getOpenInfo();
    }

    /**
     * The account's user type, as a number in a string.
     */
    public String getLoginType() {
        return String.valueOf(UserManager.getInstance().prefs().getInt(UserManager.USER_TYPE, 0));
    }
}
