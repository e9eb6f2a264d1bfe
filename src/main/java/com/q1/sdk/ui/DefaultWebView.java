/*
 * Base web view for SDK pages. On construction it enables JavaScript, turns off password saving,
 * installs its own page and chrome clients, and exposes a JsBridge named "android" whose close
 * call also runs the subclass's doClose. Links with http or https schemes stay inside the view,
 * while any other link goes to the system as an ACTION_VIEW intent when an activity can handle it.
 * The bridge is added by reflection, and the looked-up method is cached in a static field shared
 * by all instances.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.q1.sdk.core.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class DefaultWebView extends WebView {

    static Method addJavascriptInterfaceMethod;

    protected Context context;

    DefaultWebView(Context context) {
        super(context);
        this.context = context;
        setupWebView(context);
    }

    private WebChromeClient createChromeClient() {
        return new ChromeClient();
    }

    /**
     * Looks the method up once per process; later calls reuse the static value.
     */
    private void ensureJsInterfaceMethod() throws NoSuchMethodException {
        if (addJavascriptInterfaceMethod == null) {
            addJavascriptInterfaceMethod = WebView.class.getDeclaredMethod("addJavascriptInterface",
                    Object.class, String.class);
        }
    }

    private void setupWebView(Context context) {
        ToastUtil.applyWebViewSettings(this);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        setWebViewClient(createWebViewClient());
        setWebChromeClient(createChromeClient());
        removeJavascriptInterface("searchBoxJavaBridge_");
        addJsInterface(new JsBridge() {

            @Override
            @JavascriptInterface
            public void close() {
                super.close();
                DefaultWebView.this.doClose();
            }
        }, "android");
    }

    private void addJsInterface(Object obj, String name) {
        try {
            ensureJsInterfaceMethod();
            // Any reflection failure is printed and swallowed, so the page still loads, just
            // without the bridge.
            addJavascriptInterfaceMethod.invoke(this, obj, name);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
    }

    abstract void doClose();

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A url with scheme HTTPS in any case loads here; a tel or mailto url, or an empty
                // one, goes out as an intent.
                if (isHttpUrl(url)) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an
                    // activity.
                    if (!(DefaultWebView.this.context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    Context context = DefaultWebView.this.context;
                    if (context != null) {
                        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
                        // Nothing starts when no installed app resolves the intent, yet the link
                        // still counts as handled.
                        if (componentName != null) {
                            DefaultWebView.this.getContext().startActivity(intent);
                        }
                    }
                }
                // Returning true tells the view not to load the url itself; http links were
                // already loaded above.
                return true;
            }
        };
    }

    private boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        // The scheme match ignores case, so HTTP and Https both count.
        return "http".compareToIgnoreCase(scheme) == 0 || "https".compareToIgnoreCase(scheme) == 0;
    }
}
