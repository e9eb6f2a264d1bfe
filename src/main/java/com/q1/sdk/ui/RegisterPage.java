/*
 * Lets the user register an account. Confirm checks the name and password with
 * AccountLoginPage.isFilled and sends them to ServerApi.register. When registration succeeds, it
 * logs in at once with the same pair through AccountLoginPage.login, which also adds the account
 * to the login history. Closing the page reports a cancelled login, just as the account-login page
 * does.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.EditText;

import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;

import org.json.JSONObject;

/**
 * Makes a new account from a name and password, then logs in with it. A refused name shows the
 * server's reason as a toast.
 */
class RegisterPage extends BasePage {

    private final boolean showBack;

    RegisterPage(boolean showBack) {
        this.showBack = showBack;
    }

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_register");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_title_register");
    }

    @Override
    public boolean showBackButton() {
        // showAutoLoginRegister passes false, so there the back key does nothing and the page
        // cannot step back.
        return showBack;
    }

    @Override
    protected void onCloseClick() {
        super.onCloseClick();
        // Uses the same code, 2002, and cancel hint as AccountLoginPage.
        CallbackDispatcher.getInstance().notifyLoginErrorResource(2002, ResourceUtil.getStringId("q1_hint_cancel_login"));
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        final EditText accountEdit = findViewByName("q1register_account");
        final EditText passwordEdit = findViewByName("q1register_password");
        setClickListener("q1register_confirm", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = accountEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                if (!AccountLoginPage.isFilled(account, password)) {
                    return;
                }
                ServerApi.register(account, password, 0, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Login runs only after registration succeeds, with the same text the user
                        // typed, under this page's task holder.
                        AccountLoginPage.login(account, password, getTaskHolder());
                    }
                }, getTaskHolder());
            }
        });
    }
}
