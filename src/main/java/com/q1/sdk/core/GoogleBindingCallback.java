package com.q1.sdk.core;

import android.util.Log;

import com.q1.sdk.callback.IQ1BindingCallback;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.core.task.RequestHandler;

/**
 * Binds a Google sign-in to the current visitor account and reports sign-in failures to the
 * caller's binding callback.
 */
class GoogleBindingCallback implements GoogleLoginHelper.GoogleLoginCallback {
    final IQ1BindingCallback callback;

    GoogleBindingCallback(SdkInternal sdkInternal, IQ1BindingCallback callback) {
        this.callback = callback;
    }

    /**
     * The id token is sent as the bind's token and the user id as its open id; the email is unused.
     * The bind result goes to BindResultCallback.
     */
    @Override
    public void onSuccess(String idToken, String email, String userId) {
        ServerApi.bindThirdParty(
                true,
                false,
                AppInfo.getChannelId(),
                idToken,
                "2",
                userId,
                new BindResultCallback(this),
                new RequestHandler()
        );
    }

    @Override
    public void onAccountMissing() {
        Log.e("Marlo", "Google Login onFailure");
        callback.onError("Bind Failure");
    }

    @Override
    public void onFailure(int code) {
        callback.onError("Bind Failure");
        Log.e("Q1SDK", "Google Bind onFailure");
    }
}
