package com.q1.sdk.callback;

/**
 * Receives the result of a login started by the game.
 */
public interface IQ1SdkLoginCallback {

    void onLogin(Q1UserInfo userInfo);

    void onError(int code, String msg);
}
