package com.q1.sdk.core;

import com.q1.sdk.pay.onestore.LocalPurchaseStore;

/**
 * The session token with its save time, and the count of purchases still waiting for the server.
 */
public final class TokenStore {
    private static final TokenStore instance = new TokenStore();

    private TokenStore() {
    }

    public static TokenStore getInstance() {
        return instance;
    }

    public String getToken() {
        return AccountStore.getInstance().getOpenInfo();
    }

    public long getTokenTime() {
        return UserManager.getInstance().prefs().getLong(UserManager.TOKEN_TIME, 0);
    }

    public int getPendingCount() {
        return LocalPurchaseStore.getAll().size();
    }

    /**
     * Drops the session token, so the next login cannot be automatic.
     */
    public void clear() {
        UserManager.getInstance().prefs().edit().remove(UserManager.OPEN_INFO).remove(UserManager.TOKEN_TIME).apply();
    }
}
