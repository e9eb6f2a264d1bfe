/*
 * Another login choice layout whose Facebook, Google, guest and terms views are wired through
 * setClickListener by resource name. It shows neither a back nor a close button, yet onCloseClick
 * still reports a cancelled login with code 2002 if it runs. The Google server login and the guest
 * login are tracked by freshly created RequestHandler objects rather than getTaskHolder(), so the
 * cancelAll in cancelTasks does not reach them.
 */
package com.q1.sdk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.core.task.RequestHandler;

class LoginOptionsPage extends BasePage implements View.OnLongClickListener {

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_entry4");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_label_login_choice");
    }

    @Override
    public void cancelTasks() {
        getTaskHolder().cancelAll();
    }

    @Override
    protected void onCloseClick() {
        // The cancellation is reported before the base close runs, matching LoginChoicePage.
        CallbackDispatcher.getInstance().notifyLoginErrorResource(2002, ResourceUtil.getStringId("q1_hint_cancel_login"));
        super.onCloseClick();
    }

    @Override
    public boolean showBackButton() {
        return false;
    }

    @Override
    public boolean showCloseButton() {
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof TextView) {
            // Takes the context from rootView, so it depends on bindViews having set the root; the
            // pressed text is stored under the clip label "label" and a toast confirms the copy.
            ClipboardManager cm = (ClipboardManager) rootView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label", ((TextView) v).getText());
            cm.setPrimaryClip(clipData);
            ToastUtil.show(ResourceUtil.getStringId("q1_copied_successfully"));
        }

        return false;//返回false，系统预设常规短按和长按两种动作；返回true，仅执行长按动作
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        setClickListener("q1_btn_facebook_login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Facebook login passes false here, the same as the other entry pages.
                FacebookHelper.getInstance().login(SdkInternal.getInstance().getActivity(), false);
            }
        });
        setClickListener("q1_btn_google_login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.GoogleLoginCallback() {
                    @Override
                    public void onSuccess(String token, String email, String openId) {
                        Log.d("GoogleLogin", "Google Login onSuccess openid: " + openId);
                        Log.d("GoogleLogin", "Google Login onSuccess email: " + email);

                        // Google token, open ID, client ID and type "2" go to the server with the
                        // default ApiCallback, tracked by a new RequestHandler that belongs to no
                        // page.
                        ServerApi.openLogin(false, AppInfo.getGoogleClientId(), token, "2", openId, new ApiCallback(), new RequestHandler());
                    }

                    @Override
                    public void onFailure(int eCode) {
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(eCode, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onAccountMissing() {
                        Log.e("GoogleLogin", "Google Login onFailure");
                        // A missing Google account is reported with the fixed code 1 and the same
                        // message as onFailure.
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(1, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }
                });
            }
        });
        setClickListener("q1_btn_guest_login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest login sends two empty strings and false to ServerApi.login, with
                // LoginCallbackHandler handling the reply.
                ServerApi.login("", "", new LoginCallbackHandler(), new RequestHandler(), false);
            }
        });
        setClickListener("q1_tv_tos", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms text opens a fixed user-protocol page through DialogManager.openUrl.
                DialogManager.openUrl("https://www.vendor.example/sa/UserProtocol.html");
            }
        });
    }
}
