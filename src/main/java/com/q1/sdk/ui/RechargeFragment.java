package com.q1.sdk.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.q1.sdk.core.ToastUtil;

/**
 * The recharge web page: loads the pay URL from the extras, injects the pay values once the page
 * has loaded, and lets the page's JS close it through the callback.
 */
public class RechargeFragment extends Fragment {

    public static RechargeFragment newInstance(Bundle extras) {
        RechargeFragment fragment = new RechargeFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return createWebView(getActivity(), getArguments().getString(Q1RechargeView.RechargeHelper.EXTRA_KEY),
                (ResultCallback) getActivity());
    }

    /**
     * Also the web view of the recharge dialog (DialogManager.showRecharge).
     */
    static WebView createWebView(Context context, String payUrl, ResultCallback callback) {
        WebView view = new WebView(context);
        ToastUtil.applyWebViewSettings(view);
        Q1RechargeView.RechargeHelper.injectCloseBridge(view, callback);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl(Q1RechargeView.RechargeHelper.buildInjectScript());
            }
        });
        Q1RechargeView.RechargeHelper.loadPayUrl(view, payUrl);
        return view;
    }
}
