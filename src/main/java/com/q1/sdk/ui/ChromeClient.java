package com.q1.sdk.ui;

import android.webkit.WebChromeClient;

/**
 * The chrome client of the SDK's web views; the platform's defaults serve.
 */
class ChromeClient extends WebChromeClient {
}
