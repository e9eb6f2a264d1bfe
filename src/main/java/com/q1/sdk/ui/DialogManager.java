/*
 * Keeps at most one LoginDialog and one floating button in static fields. show reuses the dialog
 * while it is showing over the current activity and pushes each new page onto it. back pops a
 * page, or closes the dialog when only one page is left. close dismisses the dialog and drops it,
 * so the next show builds a new one. Each show method builds one page, and several of them build
 * the same page. showIdAuth and showLoginSuccess close first, so their page or toast never sits
 * above older pages.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;

/**
 * Opens the SDK pages, one at a time in a LoginDialog over the game, plus the tip dialog and the
 * floating account button. Called on the main thread.
 */
public class DialogManager {

    private static LoginDialog dialog;
    private static View floatView;

    /**
     * A new dialog when none is showing over the current activity.
     */
    public static void show(BasePage page) {
        Activity activity = SdkInternal.getInstance().getActivity();
        // A new dialog is made when there is none, when it was dismissed, or when the game has
        // moved to another activity; otherwise the page stacks on top. For example, showLogin then
        // showRegister(true) leaves two pages, and back returns to login.
        if (dialog == null || !dialog.isShowing() || dialog.getOwnerActivity() != activity) {
            dialog = new LoginDialog(activity);
            dialog.setOwnerActivity(activity);
            dialog.show();
        }
        dialog.push(page);
    }

    public static void showLoginPanel() {
        show(new EntryPage());
    }

    public static void showDefaultLoginPanel() {
        show(new LoginChoicePage());
    }

    public static void showLoginChoice() {
        show(new LoginChoicePage());
    }

    public static void showQuickLoginPanel() {
        show(new LoginOptionsPage());
    }

    public static void showAutoLogin() {
        show(new AutoLoginPage());
    }

    public static void showAutoLoginSwitch() {
        show(new VisitorLoginPage());
    }

    public static void showLogin() {
        show(new AccountLoginPage("q1_hint_account"));
    }

    public static void showAccountLoginPanel() {
        show(new AccountLoginPage("q1_hint_account"));
    }

    public static void showPhoneLogin() {
        show(new AccountLoginPage("q1_hint_phone"));
    }

    public static void showEmailLogin() {
        show(new AccountLoginPage("q1_hint_email"));
    }

    public static void showRegister(boolean showBack) {
        show(new RegisterPage(showBack));
    }

    /**
     * Offered to a visitor after an auto-login, alone in the dialog.
     */
    public static void showAutoLoginRegister() {
        show(new RegisterPage(false));
    }

    public static void showUserCenter() {
        show(new AccountCenterPage());
    }

    public static void showAccountInfo() {
        show(new AccountCenterPage());
    }

    public static void showBindConflict(boolean isNewUser, String appId, String token, String type, String openId) {
        show(new VerificationPage(isNewUser, appId, token, type, openId));
    }

    public static void showBindDialog(boolean isNewUser, String appId, String token, String type, String openId) {
        show(new VerificationPage(isNewUser, appId, token, type, openId));
    }

    public static void showBindFlow(boolean isNewUser, String appId, String token, String type, String openId) {
        show(new VerificationPage(isNewUser, appId, token, type, openId));
    }

    public static void showPaySelect(String serverId, String userId, String money, String roleId, String ext,
                                     String payload, String currency) {
        show(new PaySelectPage(serverId, userId, money, roleId, ext, payload, currency));
    }

    /**
     * The real-name check after a login, in place of the login pages. Mode 2 (forced) cannot be
     * closed.
     */
    public static void showIdAuth(int realNameMode) {
        // Closing first leaves the real-name page alone in a fresh dialog, so back cannot return
        // to the login pages.
        close();
        // Mode 2 gives false, so the page cannot be closed; modes 1 and 3 give true.
        show(new IdAuthPage(realNameMode, realNameMode != 2));
    }

    public static void showRecharge(Intent intent) {
        // The URL comes from the intent extra stored under RechargeHelper.EXTRA_KEY.
        show(new WebPage(intent.getStringExtra(Q1RechargeView.RechargeHelper.EXTRA_KEY), true));
    }

    public static void openUrl(String url) {
        show(new WebPage(url, false));
    }

    public static void showLoginSuccess() {
        // The dialog closes before the welcome toast, which is formatted with the account name.
        close();
        ToastUtil.show(SdkInternal.getInstance().getContext().getString(
                ResourceUtil.getStringId("Q1_Hint_welcome"), SdkInternal.getInstance().getAccountName()));
    }

    public static void showTip(String message) {
        // Built from whatever activity is current at call time; the OK button, which has no
        // listener, only dismisses the dialog.
        new AlertDialog.Builder(SdkInternal.getInstance().getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A small button over the game that opens the account centre.
     */
    public static void showFloatView(boolean show) {
        // Any existing button is removed first, so repeated calls never stack two of them, and
        // showFloatView(false) only removes it.
        if (floatView != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
            floatView = null;
        }
        if (show) {
            Activity activity = SdkInternal.getInstance().getActivity();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The content view is passed only for layout parameters; the button is attached at the
            // addView below, once its click listener is set.
            floatView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId("q1_layout_float"), content, false);
            floatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserCenter();
                }
            });
            content.addView(floatView);
        }
    }

    public static void back() {
        // pop returns false when fewer than two pages remain, and then the whole dialog closes;
        // with no dialog, nothing happens.
        if (dialog != null && !dialog.pop()) {
            close();
        }
    }

    /**
     * Closes every page.
     */
    public static void close() {
        if (dialog != null) {
            dialog.dismiss();
            // The field is cleared so the next show builds a new dialog instead of pushing onto
            // the dismissed one.
            dialog = null;
        }
    }

    public static void dismiss() {
        // dismiss, dismissAll, reset and clear each just call close.
        close();
    }

    public static void dismissAll() {
        close();
    }

    public static void reset() {
        close();
    }

    public static void clear() {
        close();
    }

    /**
     * No page shows a loading indicator, so there is nothing to close; the pages stay.
     */
    public static void dismissLoading() {
    }
}
