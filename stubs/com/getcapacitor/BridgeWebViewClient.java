/*
 * Stand-in for Capacitor's BridgeWebViewClient (see README): a WebViewClient made with the
 * Bridge, keeping WebViewClient's default handling of every callback.
 */
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    /**
     * The bridge is ignored, unlike Capacitor's client, which routes request handling through it.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
