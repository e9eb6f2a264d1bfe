package com.q1.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.q1.sdk.core.ResourceUtil;

import java.util.LinkedList;

/**
 * The dialog (style Q1MainDialog) that shows the SDK pages one at a time. Back returns to the page
 * before; the pages' own buttons close it, so outside taps do not.
 */
public class LoginDialog extends Dialog {

    private final LinkedList<BasePage> pages = new LinkedList<>();

    public LoginDialog(Context context) {
        super(context, ResourceUtil.getStyleId("Q1MainDialog"));
        setCancelable(false);
    }

    void push(BasePage page) {
        pages.push(page);
        showTop();
    }

    /**
     * The back key does what the page's back button does, on pages that show one.
     */
    @Override
    public void onBackPressed() {
        if (pages.peek().showBackButton()) {
            pages.peek().onBackClick();
        }
    }

    /**
     * Returns false when there is no page to go back to.
     */
    boolean pop() {
        if (pages.size() < 2) {
            return false;
        }
        pages.pop();
        showTop();
        return true;
    }

    /**
     * A fresh view each time: the page binds it when it is attached and cancels its tasks when it
     * is replaced or the dialog closes.
     */
    private void showTop() {
        BasePage page = pages.peek();
        View view = LayoutInflater.from(getContext()).inflate(page.getLayoutId(), null);
        view.addOnAttachStateChangeListener(page);
        page.setDialog(this);
        setContentView(view);
    }
}
