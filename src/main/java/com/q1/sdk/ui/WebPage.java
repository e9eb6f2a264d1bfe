package com.q1.sdk.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.q1.sdk.core.CallbackDispatcher;
import com.q1.sdk.core.ResourceUtil;
import com.q1.sdk.core.SdkInternal;

/**
 * A web page in the dialog: a link in a DefaultWebView, or the recharge page with its close bridge
 * and pay result. The close button and the page's android.close() return to the page beneath, or
 * close the dialog when it is the only page.
 */
class WebPage extends BasePage implements ResultCallback {

    private final String url;
    private final boolean recharge;
    private WebView webView;

    WebPage(String url, boolean recharge) {
        this.url = url;
        this.recharge = recharge;
    }

    @Override
    public int getLayoutId() {
        return ResourceUtil.getLayoutId("q1_layout_web");
    }

    @Override
    public int getTitleId() {
        return 0;
    }

    @Override
    public boolean showBackButton() {
        return false;
    }

    @Override
    protected void onCloseClick() {
        if (recharge) {
            onResult(1003, android.R.string.cancel);
        }
        DialogManager.back();
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        if (recharge) {
            webView = RechargeFragment.createWebView(SdkInternal.getInstance().getActivity(), url, this);
        } else {
            webView = new DefaultWebView(SdkInternal.getInstance().getActivity()) {
                @Override
                void doClose() {
                    onFinish(false);
                }
            };
            webView.loadUrl(url);
        }
        ((ViewGroup) findViewByName("q1web_container")).addView(webView);
    }

    @Override
    public void onResult(int code, int msgId) {
        CallbackDispatcher.getInstance().notifyPayResponse(code, SdkInternal.getInstance().getContext().getString(msgId));
    }

    /**
     * The bridge is called off the main thread, so the close is posted to it.
     */
    @Override
    public void onFinish(boolean success) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.back();
            }
        });
    }
}
