package com.q1.sdk.ui;

/**
 * Result of a recharge page: a pay code with its message, then the page closes.
 */
public interface ResultCallback {
    void onResult(int code, int msgId);

    void onFinish(boolean success);
}
