/*
 * Keeps the seven pay arguments from DialogManager.showPaySelect and passes them unchanged to
 * GooglePayHelper.pay when continue is tapped, after the dialog is dismissed. The bind button
 * pushes VisitorLoginPage above this page. Closing the page reports a cancelled payment instead of
 * paying. In pay mode 2 only bind is offered.
 */
package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.PaySwitch;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.pay.google.GooglePayHelper;

/**
 * Shown to a visitor before a Google Play purchase: bind the account first, or go on with the
 * purchase (not offered in pay mode 2).
 */
class PaySelectPage extends BasePage {
    private final String serverId;
    private final String userId;
    private final String money;
    private final String roleId;
    private final String ext;
    private final String payload;
    private final String currency;

    PaySelectPage(String serverId, String userId, String money, String roleId, String ext, String payload,
                  String currency) {
        this.serverId = serverId;
        this.userId = userId;
        this.money = money;
        this.roleId = roleId;
        this.ext = ext;
        this.payload = payload;
        this.currency = currency;
    }

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_pay_select");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_pay_select_title");
    }

    @Override
    public boolean showBackButton() {
        // With no back button, the back key does nothing on this page, so the page is left only by
        // its buttons or close.
        return false;
    }

    /**
     * Closing the page cancels the purchase, as the recharge page's close does.
     */
    @Override
    protected void onCloseClick() {
        super.onCloseClick();
        // Code 1003 goes out with the platform's own cancel string as its message.
        CallbackDispatcher.getInstance().notifyPayResponse(1003, SdkInternal.getInstance().getResourceString(android.R.string.cancel));
    }

    @Override
    public void bindViews(View v) {
        super.bindViews(v);
        setClickListener("q1payselect_bind", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showAutoLoginSwitch();
            }
        });
        View goOn = findViewByName("q1payselect_continue");
        if (PaySwitch.getPayMode() == 2) {
            // The listener below is still set, but a GONE view cannot be tapped.
            goOn.setVisibility(View.GONE);
        }
        goOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the purchase starts, so it is gone before the
                // purchase flow begins.
                DialogManager.dismiss();
                GooglePayHelper.getInstance().pay(SdkInternal.getInstance().getActivity(), serverId, userId, money,
                        roleId, ext, payload, currency);
            }
        });
    }
}
