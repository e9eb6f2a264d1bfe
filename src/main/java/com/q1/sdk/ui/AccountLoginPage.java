/*
 * Shows the login page, whose account box takes the hint named when the page is built, and lists
 * past accounts under it. Tapping a past account copies only its name into the account box.
 * Confirm checks both fields with isFilled and then calls login. On success, login saves the
 * account to the history before the base LoginCallbackHandler handles the reply. RegisterPage
 * reuses isFilled and login, so accounts made there enter the history the same way.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.LoginCallbackHandler;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.ToastUtil;
import com.q1.sdk.core.db.dao.AccountHistoryDao;
import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.http.ServerApi;

import org.json.JSONObject;

/**
 * Account login: account name (or phone number or e-mail) and password, with the accounts used
 * before to pick from.
 */
class AccountLoginPage extends BasePage {

    /**
     * A string resource name, looked up at bind time; DialogManager passes q1_hint_account,
     * q1_hint_phone or q1_hint_email.
     */
    private final String hintName;

    AccountLoginPage(String hintName) {
        this.hintName = hintName;
    }

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_account_login");
    }

    @Override
    public int getTitleId() {
        return ResourceUtil.getStringId("q1_title_login");
    }

    @Override
    protected void onCloseClick() {
        super.onCloseClick();
        // Closing the page reports code 2002 with the cancel-login hint through
        // CallbackDispatcher.
        CallbackDispatcher.getInstance().notifyLoginErrorResource(2002, ResourceUtil.getStringId("q1_hint_cancel_login"));
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        final EditText accountEdit = findViewByName("q1login_account");
        final EditText passwordEdit = findViewByName("q1login_password");
        accountEdit.setHint(ResourceUtil.getStringId(hintName));
        // The history is read once, when the view is bound; entries saved later appear only the
        // next time the page is shown.
        final AccountHistoryAdapter adapter = new AccountHistoryAdapter(AccountHistoryDao.getInstance().getAll());
        ListView historyList = findViewByName("q1login_history");
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the account name is filled in; the password box is left for the user.
                accountEdit.setText(adapter.getItem(position).getAccount());
            }
        });
        setClickListener("q1login_confirm", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                if (!isFilled(account, password)) {
                    return;
                }
                // The page's task holder is passed so the request can be cancelled when the page
                // is replaced or the dialog closes.
                login(account, password, getTaskHolder());
            }
        });
    }

    /**
     * An empty name or password shows its hint instead.
     */
    static boolean isFilled(String account, String password) {
        // The account is checked first, so when both fields are empty only the account hint shows.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.show(ResourceUtil.getStringId("q1_hint_account_empty"));
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(ResourceUtil.getStringId("q1_hint_password_empty"));
            return false;
        }
        return true;
    }

    /**
     * Logs in; a success adds the account to the history list. Also used after registering.
     */
    static void login(final String account, String password, RequestHandler handler) {
        ServerApi.login(account, password, new LoginCallbackHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Only the account name is saved, never the password, and only after the server
                // reports success.
                AccountHistoryDao.getInstance().save(account);
                super.onSuccess(json);
            }
        }, handler, true);
    }
}
