package com.q1.sdk.core;

/**
 * The stored account as the login pages read it.
 */
public final class AccountStore {
    private static final AccountStore instance = new AccountStore();

    private AccountStore() {
    }

    public static AccountStore getInstance() {
        return instance;
    }

    public String getUserId() {
        return UserManager.getInstance().getUserId();
    }

    /**
     * The name the player typed to log in; empty for visitor and third-party logins.
     */
    public String getUserName() {
        return UserManager.getInstance().prefs().getString(UserManager.ACCOUNT, "");
    }

    public String getAccountName() {
        return getUserId();
    }

    public String getOpenInfo() {
        return UserManager.getInstance().prefs().getString(UserManager.OPEN_INFO, "");
    }

    /**
     * An empty user id forgets the whole stored login, as logout does.
     */
    public void saveAccount(String userId, int userType) {
        if (userId.isEmpty()) {
            UserManager.getInstance().clear();
        } else {
            UserManager.getInstance().saveUserId(userId, userType);
        }
    }

    /**
     * 1 marks an account that has passed the real-name check.
     */
    public void setLoginType(int loginType) {
        UserManager.getInstance().prefs().edit().putInt(UserManager.LOGIN_TYPE, loginType).apply();
    }

    public int getLoginType() {
        return UserManager.getInstance().prefs().getInt(UserManager.LOGIN_TYPE, 0);
    }
}
