package com.q1.sdk.core;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.http.ApiCallback;

import org.json.JSONObject;

/**
 * The server's answer to a Google bind, passed on to the binding callback of GoogleBindingCallback.
 */
class BindResultCallback extends ApiCallback {
    private final GoogleBindingCallback binding;

    BindResultCallback(GoogleBindingCallback binding) {
        this.binding = binding;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        binding.callback.onSuccess(Q1UserInfo.createFromExisting());
    }

    /**
     * 6: the Google account is bound to another account. 4 and 5 (invalid token) also drop the
     * Google sign-in cache.
     */
    @Override
    public void onError(int code, int msgId) {
        if (code == 6) {
            binding.callback.hasBound();
            return;
        }
        if (code == 4 || code == 5) {
            GoogleLoginHelper.getInstance().clearCache();
        }
        binding.callback.onError(ResourceUtil.getString("q1_tourist_binded_failure"));
    }
}
