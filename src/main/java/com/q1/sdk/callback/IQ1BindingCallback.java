package com.q1.sdk.callback;

public interface IQ1BindingCallback {

    void onSuccess(Q1UserInfo userInfo);

    void onError(String msg);

    /**
     * The third-party account is already bound to another account.
     */
    void hasBound();
}
