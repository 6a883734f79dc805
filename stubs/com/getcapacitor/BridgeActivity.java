/*
 * Stand-in for Capacitor's BridgeActivity (see README): onCreate makes the Bridge with a
 * WebView, shows it as the content and loads server.url from capacitor.config.json.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(webView);
        setContentView(webView);
        webView.loadUrl(serverUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }

    /**
     * If server.url is missing this stub throws, unlike Capacitor, whose bridge then serves its
     * bundled web assets.
     */
    private String serverUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(json).getJSONObject("server").getString("url");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
