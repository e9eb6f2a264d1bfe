package com.q1.sdk.http;

import org.json.JSONObject;

/**
 * Receives a server reply: onSuccess for code 0, else onError with the code and the id of its message string.
 */
public interface ResponseCallback {

    void onSuccess(JSONObject json);

    void onError(int code, int msgId);
}
