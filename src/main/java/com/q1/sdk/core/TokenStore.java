package com.q1.sdk.core;

import com.q1.sdk.pay.onestore.LocalPurchaseStore;

/**
 * Caches the stored session token with its save time, and counts the purchases still waiting for
 * the server.
 */
public final class TokenStore {
    private static final TokenStore instance = new TokenStore();
    private String token;
    private long tokenTime;

    private TokenStore() {
    }

    public static TokenStore getInstance() {
        return instance;
    }

    private synchronized void load() {
        if (token == null) {
            token = AccountStore.getInstance().getOpenInfo();
            tokenTime = UserManager.getInstance().prefs().getLong(UserManager.TOKEN_TIME, 0);
        }
    }

    public String getToken() {
        load();
        return token;
    }

    public long getTokenTime() {
        load();
        return tokenTime;
    }

    public int getPendingCount() {
        return LocalPurchaseStore.getAll().size();
    }

    /**
     * Drops the cache; the next read loads the stored values again.
     */
    public synchronized void clear() {
        token = null;
    }
}
