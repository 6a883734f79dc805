/*
 * Stand-in for Capacitor's Bridge (see README): it only holds the WebView that BridgeActivity
 * made, the one member MainActivity calls.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
