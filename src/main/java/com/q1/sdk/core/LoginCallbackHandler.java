package com.q1.sdk.core;

import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

/**
 * The step after a login: the real-name check when the server's config asks for one the account
 * has not passed, else the login pages close. An error shows as a toast.
 */
public class LoginCallbackHandler extends ApiCallback {

    @Override
    public void onSuccess(JSONObject json) {
        handle(json);
    }

    /**
     * json is the login reply, or null for an auto-login.
     */
    public void handle(JSONObject json) {
        if (json != null && json.optInt("realname") == 1) {
            AccountStore.getInstance().setLoginType(1);
        }
        int mode = PaySwitch.getRealNameMode();
        if (mode != 0 && AccountStore.getInstance().getLoginType() != 1) {
            DialogManager.showIdAuth(mode);
        } else {
            DialogManager.showLoginSuccess();
        }
    }
}
