/*
 * Real-name verification form: the user enters a name and an ID, and the confirm button sends them
 * to ServerApi.verifyRealName. A successful reply sets the login type to 1 and dismisses the
 * dialog. Constructor flags decide whether close and back buttons appear, and authType decides
 * whether cancelling the page's tasks reports a login.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.core.AccountStore;
import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.http.ApiCallback;
import com.q1.sdk.http.ServerApi;

import org.json.JSONObject;

class IdAuthPage extends BasePage {

    private EditText nameEdit;
    private EditText idEdit;
    private boolean closable = true;
    private boolean submitted = false;
    private int authType;

    IdAuthPage(int authType, boolean closable) {
        this.closable = closable;
        this.authType = authType;
    }

    IdAuthPage(int authType, boolean closable, boolean submitted) {
        this.closable = closable;
        this.authType = authType;
        this.submitted = submitted;
    }

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_id_auth");
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // Every auth type except 3 reports a login built from the existing user info whenever the
        // page's tasks are cancelled.
        if (authType != 3) {
            CallbackDispatcher.getInstance().notifyLogin(Q1UserInfo.createFromExisting());
        }
    }

    @Override
    protected void onCloseClick() {
        // Closing only dismisses the dialog, without reporting a cancelled login as the entry
        // pages do.
        dismissDialog();
    }

    @Override
    public boolean showBackButton() {
        // Back is offered only when the page was built with submitted set to true; the
        // two-argument constructor leaves it false.
        return submitted;
    }

    @Override
    public boolean showCloseButton() {
        return closable;
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_title_idauth");
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        nameEdit = findChildByName(root, "q1idauth_name");
        idEdit = findChildByName(root, "q1idauth_id");
        findChildByName(root, "q1idauth_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyIdentity(nameEdit.getText().toString(), idEdit.getText().toString());
            }
        });
    }

    private void verifyIdentity(String name, String id) {
        // Name is checked before ID, so with both fields empty only the name hint is shown and no
        // request is sent.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(ResourceUtil.getStringId("q1_hint_name_empty"));
            return;
        }
        if (TextUtils.isEmpty(id)) {
            ToastUtil.show(ResourceUtil.getStringId("q1_hint_id_empty"));
            return;
        }
        ServerApi.verifyRealName(name, id, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The base success handling runs before the login type is stored and the dialog
                // closes; failures are left to the default ApiCallback.
                super.onSuccess(data);
                AccountStore.getInstance().setLoginType(1);
                dismissDialog();
            }
        }, getTaskHolder());
    }
}
