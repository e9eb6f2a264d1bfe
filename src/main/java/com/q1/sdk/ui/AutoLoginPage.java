/*
 * Shows a welcome for the stored account and counts down about three seconds before finishing an
 * automatic login, while a button lets the user drop it and open another login page. bindViews
 * fills the texts, wires the switch button and starts a CountDownTimer. Its onTick rewrites the
 * button label, and its onFinish dismisses the dialog, reports the stored user through
 * CallbackDispatcher and then runs a visitor or regular follow-up. Both the button and cancelTasks
 * stop the timer, so onFinish cannot fire once either has run.
 */
package com.q1.sdk.ui;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.core.AccountStore;
import com.q1.sdk.core.AppInfo;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.LoginCallbackHandler;
import com.q1.sdk.core.PaySwitch;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;

class AutoLoginPage extends BasePage {

    private TextView welcomeText;
    private TextView labelText;
    private Button switchButton;
    private CountDownTimer countDownTimer;
    /**
     * Read once in bindViews and used for the label and button text; onFinish checks the visitor
     * state again instead of using this copy.
     */
    private boolean isVisitor;

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_auto_login");
    }

    @Override
    public int getTitleId() {
        return 0;
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // Null until bindViews runs; cancelling here keeps a torn-down page from still dismissing
        // dialogs and reporting a login when the timer expires.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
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
    public void bindViews(View v) {
        super.bindViews(v);
        isVisitor = ToastUtil.isVisitorAccount();
        welcomeText = v.findViewById(ResourceUtil.getViewId("q1auto_account"));
        labelText = v.findViewById(ResourceUtil.getViewId("q1auto_label"));
        if (isVisitor) {
            labelText.setText(ResourceUtil.getStringId("q1_auto_login_visitor"));
        }
        switchButton = v.findViewById(ResourceUtil.getViewId("q1auto_switch"));

        String accountName = AccountStore.getInstance().getUserName();
        String accountEmail = AccountStore.getInstance().getAccountName();
        // Prefers the user name and falls back to the account name when it is null or empty, e.g.
        // an empty user name with account "a@b" shows "a@b".
        String showAccount = TextUtils.isEmpty(accountName) ? accountEmail : accountName;
        welcomeText.setText(SdkInternal.getInstance().getContext().getResources().getString(ResourceUtil.getStringId("Q1_Hint_welcome"), showAccount));
        final int loginType = AppInfo.getLoginType();
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is stopped first so its onFinish cannot report the automatic login
                // after the user chose to switch.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                DialogManager.dismiss();
                // Overwrites the stored account with an empty name and 0 before another login page
                // is opened.
                AccountStore.getInstance().saveAccount("", 0);
                // reopen the login page that matches the configured login type
                if (loginType == 2) {
                    if (isVisitor) {
                        DialogManager.showRegister(true);
                    } else {
                        DialogManager.showLogin();
                    }
                } else if (loginType == 3) {
                    DialogManager.showPhoneLogin();
                } else if (loginType == 4) {
                    DialogManager.showEmailLogin();
                } else {
                    DialogManager.showLoginChoice();
                }
            }
        });

        // 3050 ms in total with 1000 ms ticks: ticks arrive near 3050, 2050 and 1050 ms remaining,
        // which onTick rounds to 3, 2 and 1.
        countDownTimer = new CountDownTimer(3050, 1000) {
            @Override
            public void onFinish() {
                DialogManager.dismiss();
                // The user info is read from AccountStore when the timer expires, not at bind
                // time, and the account name first passes through ToastUtil.formatAccount.
                Q1UserInfo userInfo = Q1UserInfo.create(AccountStore.getInstance().getUserId(), ToastUtil.formatAccount(AccountStore.getInstance().getAccountName()), AppInfo.isDebugMode());
                userInfo.setOpenInfo(AccountStore.getInstance().getOpenInfo());
                CallbackDispatcher.getInstance().notifyLogin(userInfo);
                // Visitors get a follow-up page only when the pay mode is not 0: login type 1
                // opens the register prompt and any other type opens the switch prompt.
                if (ToastUtil.isVisitorAccount()) {
                    if (PaySwitch.getPayMode() != 0) {
                        if (loginType == 1) {
                            DialogManager.showAutoLoginRegister();
                        } else {
                            DialogManager.showAutoLoginSwitch();
                        }
                    }
                } else {
                    // Regular accounts hand off to LoginCallbackHandler with a null argument; any
                    // exception it throws is swallowed so the timer callback still ends.
                    try {
                        new LoginCallbackHandler().handle(null);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Rounding instead of truncating means 2999 ms shows 3 rather than 2.
                long second = Math.round(millisUntilFinished / 1000d);
                switchButton.setText(SdkInternal.getInstance().getContext().getResources().getString(ResourceUtil.getStringId(isVisitor ? "q1_auto_login_register" : "q1_auto_login_switch"), second));
            }
        };
        countDownTimer.start();
    }
}
