/*
 * Backs a list view of stored account history entries, where each row shows the account string and
 * a delete button. Rows reuse inflated views through a ViewHolder kept in the view tag. Pressing
 * delete removes the account through AccountHistoryDao and drops it from the list held by the
 * adapter, which is the list passed to the constructor. It then redraws the rows and finally tells
 * the optional OnDeleteListener.
 */
package com.q1.sdk.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;
import com.q1.sdk.core.db.dao.AccountHistoryDao;
import com.q1.sdk.internal.database.bean.AccountHistory;

import java.util.List;

public class AccountHistoryAdapter extends BaseAdapter {

    private List<AccountHistory> accounts;
    private OnDeleteListener listener;

    public AccountHistoryAdapter(List<AccountHistory> accounts) {
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public AccountHistory getItem(int i) {
        return accounts == null ? null : accounts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final AccountHistory item;
        final ViewHolder holder;
        // Inflate only when the list view offers no recycled row; the holder stored in the tag
        // saves repeated id lookups on reuse.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(SdkInternal.getInstance().getActivity()).inflate(
                    ResourceUtil.getLayoutId("q1_item_account"), parent, false);
            holder.label = view.findViewById(ResourceUtil.getId("q1_account_label"));
            holder.deleteButton = view.findViewById(ResourceUtil.getId("q1_account_delete"));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if ((item = getItem(position)) != null) {
            holder.label.setText(item.getAccount());
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes from storage first, then from the in-memory list, then redraws, and
                    // the listener hears last and receives the removed entry.
                    AccountHistoryDao.getInstance().delete(item.getAccount());
                    accounts.remove(position);
                    AccountHistoryAdapter.this.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onDelete(item);
                    }
                }
            });
        }

        return view;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public interface OnDeleteListener {

        public void onDelete(AccountHistory account);

    }

    static class ViewHolder {
        TextView label;
        View deleteButton;
    }

}
