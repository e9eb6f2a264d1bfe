/*
 * Login choice screen with account login, registration, Facebook and Google sign-in and a
 * contact-us link. bindViews wires each button to DialogManager, a third-party helper or
 * ServerApi, then hides the third-party buttons that AppInfo disables or leaves unconfigured. The
 * contact-us link opens a separate Dialog whose mailbox and homepage texts copy themselves to the
 * clipboard on long press through this class's onLongClick. Google server logins use the page's
 * task holder, so cancelTasks stops them.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.FacebookHelper;
import com.q1.sdk.core.GoogleLoginHelper;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;

class LoginChoicePage extends BasePage implements View.OnLongClickListener {

    private View loginButton;
    private View registerButton;

    private View facebookButton;

    private View googleButton;
    private View contactUsButton;

    @Override
    protected void onCloseClick() {

        // Reports the cancelled login with code 2002 before the base close runs, the reverse of
        // the order used by EntryPage.
        CallbackDispatcher.getInstance().notifyLoginErrorResource(2002, ResourceUtil.getStringId("q1_hint_cancel_login"));
        super.onCloseClick();
    }


    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_entry2");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_label_login_choice");
    }

    @Override
    public boolean showBackButton() {
        return false;
    }


    private void showContactDialog() {


        // A new Dialog is built on each click, themed with the Q1MainDialog style and using the
        // button's context; it is separate from the page dialog that DialogManager shows.
        final Dialog dialog = new Dialog(contactUsButton.getContext(), ResourceUtil.getStyleId("Q1MainDialog"));

        dialog.setContentView(ResourceUtil.getLayoutId("q1_layout_contact_us"));

        dialog.findViewById(ResourceUtil.getViewId("q1toolbar_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toolbar close dismisses only the contact dialog and leaves the login choice
                // page as it is.
                dialog.dismiss();
            }
        });

        TextView title = dialog.findViewById(ResourceUtil.getViewId("q1toolbar_title"));

        TextView tvServiceMailbox = dialog.findViewById(ResourceUtil.getViewId("tv_service_mailbox"));
        TextView tvFansHomepage = dialog.findViewById(ResourceUtil.getViewId("tv_fans_homepage"));

        // Both texts share this page as their long-click listener, which copies whichever text was
        // pressed.
        tvServiceMailbox.setOnLongClickListener(this);
        tvFansHomepage.setOnLongClickListener(this);
        title.setText(ResourceUtil.getStringId("q1_contact_us2"));
        dialog.show();

    }

    @Override
    public void cancelTasks() {
        getTaskHolder().cancelAll();
    }

    @Override
    public boolean showCloseButton() {
        // Delegates to the base class unchanged, so close-button visibility follows BasePage.
        return super.showCloseButton();
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof TextView) {
            // Uses contactUsButton's context, so bindViews must have run; the pressed text is
            // stored under the clip label "label" and a toast confirms the copy.
            ClipboardManager cm = (ClipboardManager) contactUsButton.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label", ((TextView) v).getText());
            cm.setPrimaryClip(clipData);
            ToastUtil.show(ResourceUtil.getStringId("q1_copied_successfully"));
        }

        return false;//返回false，系统预设常规短按和长按两种动作；返回true，仅执行长按动作
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);

        facebookButton = root.findViewById(ResourceUtil.getViewId("q1facebook_login"));
        googleButton = root.findViewById(ResourceUtil.getViewId("q1google_login"));
        registerButton = root.findViewById(ResourceUtil.getViewId("btn_register"));
        loginButton = root.findViewById(ResourceUtil.getViewId("btn_login"));
        contactUsButton = root.findViewById(ResourceUtil.getViewId("tv_contact_us"));
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactDialog();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegister(true);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showLogin();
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

                        // Same Google exchange as on the entry page: token, open ID, client ID and
                        // type "2" go to ServerApi.openLogin with the default ApiCallback.
                        ServerApi.openLogin(false, AppInfo.getGoogleClientId(), token, "2", openId, new ApiCallback(), getTaskHolder());
                    }

                    @Override
                    public void onFailure(int eCode) {
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(eCode, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onAccountMissing() {
                        Log.e("GoogleLogin", "Google Login onFailure");
                        // A missing Google account is reported with the fixed code 1 instead of a
                        // code from the helper.
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(1, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }
                });
            }
        });

        // Google and Facebook buttons are hidden when third-party login is disabled or their ID is
        // empty; the Facebook ID has every "fb" removed first, so "fb123" is checked as "123".
        if (AppInfo.isThirdPartyDisabled() || TextUtils.isEmpty(AppInfo.getGoogleClientId())) {
            googleButton.setVisibility(View.GONE);
        }
        String facebookId = AppInfo.getFacebookId().replace("fb", "");

        if (AppInfo.isThirdPartyDisabled() || TextUtils.isEmpty(facebookId)) {
            facebookButton.setVisibility(View.GONE);
        }

    }
}
