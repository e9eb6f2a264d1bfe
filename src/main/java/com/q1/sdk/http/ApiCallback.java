package com.q1.sdk.http;

import com.q1.sdk.core.ToastUtil;

import org.json.JSONObject;

/**
 * The default reply handler: success does nothing more, and an error is shown as a toast of its message.
 * onError hands on to onFailure, so either may be overridden.
 */
public class ApiCallback implements ResponseCallback {

    @Override
    public void onSuccess(JSONObject json) {
    }

    @Override
    public void onError(int code, int msgId) {
        onFailure(code, msgId);
    }

    public void onFailure(int code, int msgId) {
        ToastUtil.show(msgId);
    }
}
