package com.q1.sdk.internal.database.bean;

/**
 * One account name from the login history.
 */
public class AccountHistory {

    private final String account;

    public AccountHistory(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
