/*
 * Base for SDK dialog pages. Once a page's root view is attached, it finds the toolbar's back,
 * close and title views by resource name and wires them, and subclasses choose visibility and
 * title through overridable hooks. Background work runs through a RequestHandler that is cancelled
 * when the view detaches and replaced on the next getTaskHolder call. Back and close default to
 * DialogManager navigation.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.task.RequestHandler;

abstract class BasePage implements ViewLifecycle {

    private RequestHandler taskHolder = new RequestHandler();
    private View closeButton;
    private View backButton;
    protected View rootView;
    private Dialog dialog;

    public void bindViews(View v) {
        rootView = v;
        closeButton = v.findViewById(ResourceUtil.getId("q1toolbar_close"));
        backButton = v.findViewById(ResourceUtil.getId("q1toolbar_back"));
        TextView titleView = v.findViewById(ResourceUtil.getId("q1toolbar_title"));
        if (backButton != null) {
            backButton.setVisibility(showBackButton() ? View.VISIBLE : View.INVISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick();
                }
            });
        }
        if (closeButton != null) {
            closeButton.setVisibility(showCloseButton() ? View.VISIBLE : View.INVISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClick();
                }
            });
        }
        // A title id of zero or less leaves the layout's own title text untouched.
        if (titleView != null && getTitleId() > 0) {
            titleView.setText(getTitleId());
        }
    }

    public void cancelTasks() {
        taskHolder.cancel();
    }

    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void onCloseClick() {
        DialogManager.close();
    }

    /**
     * A cancelled handler is not reused; a fresh one is made so tasks started after a detach and
     * reattach still run.
     */
    protected RequestHandler getTaskHolder() {
        if (taskHolder.isCancelled()) {
            taskHolder = new RequestHandler();
        }
        return taskHolder;
    }

    protected void onBackClick() {
        DialogManager.back();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        bindViews(v);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        cancelTasks();
    }

    /**
     * Call only after bindViews, with an id name present in the page layout.
     */
    protected void setClickListener(String idName, View.OnClickListener listener) {
        View v = findViewByName(idName);
        v.setOnClickListener(listener);
    }


    protected <T extends View> T findChildByName(View parent, String name) {
        return parent.findViewById(ResourceUtil.getId(name));
    }

    /**
     * Resolves the name through ResourceUtil and searches only under rootView, so bindViews must
     * have run first.
     */
    protected <T extends View> T findViewByName(String name) {
        return rootView.findViewById(ResourceUtil.getId(name));
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public boolean showCloseButton() {
        return true;
    }

    public boolean showBackButton() {
        return true;
    }

}
