/*
 * Entry screen of the login flow, offering quick start as a guest, account login, registration,
 * Facebook and Google sign-in. bindViews looks up the views, wires each click to a DialogManager
 * page, a helper login or a ServerApi call, and hides the quick-start and third-party options
 * according to AppInfo. Requests started here go through getTaskHolder(), so cancelTasks stops
 * them, and closing the page reports a cancelled login with code 2002.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.FacebookHelper;
import com.q1.sdk.core.GoogleLoginHelper;
import com.q1.sdk.core.LoginCallbackHandler;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;

class EntryPage extends BasePage {

    private TextView quickStartText;
    private View loginButton;
    private View facebookButton;
    private View googleButton;
    private TextView registerText;

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_entry");
    }

    @Override
    public int getTitleId() {
        return 0;
    }

    @Override
    public void cancelTasks() {
        // Cancels every request tracked by this page's task holder, which covers the guest login
        // and the Google server login started below.
        getTaskHolder().cancelAll();
    }

    @Override
    protected void onCloseClick() {
        super.onCloseClick();
        // The cancellation is reported only after the base class has handled the close.
        CallbackDispatcher.getInstance().notifyLoginErrorResource(2002, ResourceUtil.getStringId("q1_hint_cancel_login"));
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        quickStartText = root.findViewById(ResourceUtil.getViewId("q1entry_quickstart"));
        loginButton = root.findViewById(ResourceUtil.getViewId("q1entry_login"));
        facebookButton = root.findViewById(ResourceUtil.getViewId("q1facebook_login"));
        googleButton = root.findViewById(ResourceUtil.getViewId("q1google_login"));
        registerText = root.findViewById(ResourceUtil.getViewId("q1entry_register"));
        registerText.getPaint().setFakeBoldText(true);
        TextView versionText = root.findViewById(ResourceUtil.getViewId("q1entry_version"));
        // Only the view is hidden; its click listener is still attached below but cannot be
        // reached while the view is gone.
        if (!AppInfo.isQuickStartEnabled()) {
            quickStartText.setVisibility(View.GONE);
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showLogin();
            }
        });
        quickStartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guestLogin();
            }
        });
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegister(true);
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookHelper.getInstance().login(SdkInternal.getInstance().getActivity(), false);
            }
        });
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.GoogleLoginCallback() {
                    @Override
                    public void onSuccess(String token, String email, String openId) {
                        Log.d("GoogleLogin", "Google Login onSuccess openid: " + openId);
                        Log.d("GoogleLogin", "Google Login onSuccess email: " + email);

                        // The Google token and open ID are exchanged with the server under the
                        // configured Google client ID and type "2", with the default ApiCallback
                        // handling the reply.
                        ServerApi.openLogin(false, AppInfo.getGoogleClientId(), token, "2", openId, new ApiCallback(), getTaskHolder());
                    }

                    @Override
                    public void onFailure(int eCode) {
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(eCode, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onAccountMissing() {
                        Log.e("GoogleLogin", "Google Login onFailure");
                        // A missing Google account is reported with the fixed code 1, while
                        // onFailure forwards the helper's own code; both use the same message
                        // resource.
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(1, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }
                });
            }
        });

        // The Google button stays only when third-party login is enabled and a Google client ID is
        // configured.
        if (AppInfo.isThirdPartyDisabled() || TextUtils.isEmpty(AppInfo.getGoogleClientId())) {
            googleButton.setVisibility(View.GONE);
        }
        // Every "fb" is removed from the configured ID before the emptiness check, so "fb123"
        // becomes "123" and an ID of just "fb" hides the button.
        String facebookId = AppInfo.getFacebookId().replace("fb", "");

        if (AppInfo.isThirdPartyDisabled() || TextUtils.isEmpty(facebookId)) {
            facebookButton.setVisibility(View.GONE);
        }
    }

    private void guestLogin() {
        // Sends two empty strings and false to ServerApi.login, with LoginCallbackHandler taking
        // the reply and the page holder tracking the request.
        ServerApi.login("", "", new LoginCallbackHandler(), getTaskHolder(), false);
    }

}
