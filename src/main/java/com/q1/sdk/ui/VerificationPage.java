/*
 * Confirms a third-party account binding by making the user retype a code shown on the page. The
 * constructor stores the binding parameters, and bindViews generates and displays a code and
 * listens to the code view. A matching entry sends ServerApi.bindThirdParty with those parameters;
 * success and failure both dismiss the dialog, report to CallbackDispatcher and show a toast,
 * while a wrong code does nothing.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.Logger;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;
import com.q1.sdk.core.task.RequestHandler;

import java.util.Random;

import org.json.JSONObject;

class VerificationPage extends BasePage {
    private VerificationCodeView codeView;
    private TextView hintText;
    /**
     * The binding parameters are set once in the constructor and passed unchanged to
     * bindThirdParty; verifyCode is filled in by bindViews.
     */
    String verifyCode, bindAppId, bindToken, bindType, bindOpenId;
    boolean isNewUser;

    public VerificationPage(boolean isNewUser, String appId, String token, String type, String openId) {
        this.bindAppId = appId;
        this.isNewUser = isNewUser;
        this.bindToken = token;
        this.bindType = type;
        this.bindOpenId = openId;
    }

    private String generateCode() {
        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so codes run from 1000 to 9998 and always have four
        // digits.
        int res = random.nextInt(8999) + 1000;
        return String.valueOf(res);
    }

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_verification");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_tourist_binded_verify_code");
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();

    }

    @Override
    public boolean showBackButton() {
        return false;
    }

    @Override
    public boolean showCloseButton() {
        return true;
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        codeView = root.findViewById(ResourceUtil.getViewId("q1_verification_code_view"));
        hintText = root.findViewById(ResourceUtil.getViewId("q1_verification_text_view"));
        codeView.setOnCodeFinishListener(new VerificationCodeView.OnCodeFinishListener() {
            @Override
            public void onCodeFinish(String code) {

                // A code that differs from verifyCode is ignored without any message, leaving the
                // user to enter it again.
                if (verifyCode != null && verifyCode.equals(code)) {
                    // The second argument is true here, while the visitor page's direct bind
                    // passes false.
                    ServerApi.bindThirdParty(isNewUser, true, bindAppId, bindToken, bindType, bindOpenId, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            Logger.info("MGJUserBind  " + object);
                            DialogManager.dismiss();
                            // On success the login is reported from the existing stored user info
                            // after the dialog closes.
                            CallbackDispatcher.getInstance().notifyLogin(Q1UserInfo.createFromExisting());
                            Toast.makeText(SdkInternal.getInstance().getActivity(), ResourceUtil.getStringId("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();

                        }

                        @Override
                        public void onFailure(int eCode, int errorMsgId) {
                            // The server's error code and message resource are forwarded before
                            // the dialog is dismissed.
                            CallbackDispatcher.getInstance().notifyLoginErrorResource(eCode, errorMsgId);
                            DialogManager.dismiss();
                            Toast.makeText(SdkInternal.getInstance().getActivity(), ResourceUtil.getStringId("q1_tourist_binded_failure"), Toast.LENGTH_LONG).show();

                        }
                    }, new RequestHandler());
                }
            }
        });
        // A new code is generated on each bind, logged at debug level and shown in the hint text
        // for the user to copy into the code view.
        verifyCode = generateCode();
        Logger.debug("verifyCode: " + verifyCode);
        hintText.setText(verifyCode);
    }
}
