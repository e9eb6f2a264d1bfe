package com.q1.sdk.ui;

import android.webkit.JavascriptInterface;

import com.q1.sdk.core.Logger;

/**
 * The object a web page reaches as "android". Subclasses say what close() does.
 */
public class JsBridge {

    @JavascriptInterface
    public void close() {
        Logger.debug("JsBridge close");
    }
}
