/*
 * Fills the account-centre page with the account name and wires its three buttons. Switch clears
 * the user and restarts at the login panel. Bind opens VisitorLoginPage, and the real-name button
 * opens IdAuthPage in mode 3. The bind button shows only for visitors, and the real-name button is
 * hidden when the login type is 1.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.TextView;

import com.q1.sdk.core.AccountStore;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.core.UserManager;

/**
 * The logged-in account, with switch account, bind (visitors only) and the real-name check (until
 * it is passed).
 */
class AccountCenterPage extends BasePage {

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_account_center");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_title_account_center");
    }

    @Override
    public boolean showBackButton() {
        // LoginDialog.onBackPressed only acts on pages that show a back button, so the back key
        // does nothing here.
        return false;
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        ((TextView) findViewByName("q1center_account")).setText(SdkInternal.getInstance().getAccountName());
        setClickListener("q1center_switch", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the login panel opens, so showLoginPanel builds a
                // new dialog with the entry page alone and back cannot return to this page.
                UserManager.getInstance().clear();
                DialogManager.close();
                DialogManager.showLoginPanel();
            }
        });
        setClickListener("q1center_bind", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showAutoLoginSwitch();
            }
        });
        setClickListener("q1center_realname", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument true matches what showIdAuth passes for every mode but 2, so
                // this page can be closed.
                DialogManager.show(new IdAuthPage(3, true));
            }
        });
        // Visibility is set afresh on each bindViews run, after the listeners, so a hidden button
        // keeps its listener but cannot be tapped.
        findViewByName("q1center_bind").setVisibility(ToastUtil.isVisitor() ? View.VISIBLE : View.GONE);
        findViewByName("q1center_realname").setVisibility(AccountStore.getInstance().getLoginType() == 1 ? View.GONE : View.VISIBLE);
    }
}
