/*
 * Prompt shown to visitor accounts offering to bind Google or Facebook. The constructor clears
 * both helpers' caches, and each button dismisses the dialog before starting its login. A Google
 * success is sent to ServerApi.bindThirdParty. Error code 6 resets DialogManager and then either
 * opens the bind flow with the same credentials or shows a toast, while other errors go to the
 * default ApiCallback handling.
 */
package com.q1.sdk.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.FacebookHelper;
import com.q1.sdk.core.GoogleLoginHelper;
import com.q1.sdk.core.PaySwitch;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;

import org.json.JSONObject;

class VisitorLoginPage extends BasePage {

    private View googleButton;
    private View facebookButton;


    public VisitorLoginPage() {
        // Cached sign-ins are cleared when the page object is built, before either button can
        // start a new login.
        GoogleLoginHelper.getInstance().clearCache();
        FacebookHelper.getInstance().clearCache();
    }

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_visitor_login_hint2");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_visitor_hint");
    }

    @Override
    public boolean showBackButton() {
        return false;
    }

    @Override
    public boolean showCloseButton() {
        // The close button is hidden only when the pay mode is 2.
        return PaySwitch.getPayMode() != 2;
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        googleButton = root.findViewById(ResourceUtil.getViewId("q1visitorhint_google"));
        facebookButton = root.findViewById(ResourceUtil.getViewId("q1visitorhint_facebook"));

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page dialog is dismissed before the Google login starts, so the outcome is
                // shown through toasts or newly opened dialogs rather than this page.
                DialogManager.dismiss();
                GoogleLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.GoogleLoginCallback() {
                    public void onSuccess(String idToken, String email, final String openId) {
                        Log.d("GoogleLogin", "Google Login onSuccess openid: " + openId);
                        Log.d("GoogleLogin", "Google Login onSuccess email: " + email);

                        // Passes true and false where VerificationPage passes isNewUser and true;
                        // type "2" goes with the Google client ID.
                        ServerApi.bindThirdParty(true, false, AppInfo.getGoogleClientId(), idToken, "2", openId, new ApiCallback() {
                            public void onSuccess(JSONObject data) {
                                // The default success handling runs before the success toast.
                                super.onSuccess(data);
                                Toast.makeText(SdkInternal.getInstance().getActivity(), ResourceUtil.getStringId("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                            }

                            public void onFailure(int errorCode, int errorMessageId) {
                                // Code 6 calls DialogManager.reset, then AppInfo.isAutoBindEnabled
                                // chooses between showBindFlow with the same client ID, token,
                                // type and open ID, or just a toast.
                                if (errorCode == 6) {
                                    DialogManager.reset();
                                    if (AppInfo.isAutoBindEnabled()) {
                                        DialogManager.showBindFlow(true, AppInfo.getGoogleClientId(), idToken, "2", openId);

                                    } else {
                                        try {
                                            // The toast text fills the resource with "Google"; any
                                            // exception while building or showing it is swallowed
                                            // so the callback ends quietly.
                                            String tips = SdkInternal.getInstance().getContext().getResources().getString(ResourceUtil.getStringId("q1_tourist_binded_toast"), "Google");
                                            Toast.makeText(SdkInternal.getInstance().getActivity(), tips, Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                        }
                                    }

                                } else {
                                    super.onFailure(errorCode, errorMessageId);
                                }
                            }
                        }, getTaskHolder());
                    }

                    @Override
                    public void onFailure(int eCode) {
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(eCode, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onAccountMissing() {

                        Log.e("GoogleLogin", "Google Login onFailure");
                        CallbackDispatcher.getInstance().notifyLoginErrorResource(1, ResourceUtil.getStringId("Q1_Resp_Login_N1"));
                    }
                });
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismiss();
                // Facebook login gets true here, where the entry pages pass false.
                FacebookHelper.getInstance().login(SdkInternal.getInstance().getActivity(), true);
            }
        });

    }

}
