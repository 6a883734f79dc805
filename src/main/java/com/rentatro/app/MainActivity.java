/*
 * Wraps the Capacitor bridge's web view in a client that turns main-page load failures, HTTP error
 * responses and certificate errors into a full-screen overlay with a details line and a retry
 * button. The overlay is built once in onCreate, after the superclass onCreate, and stays hidden
 * until showError fills in the text and shows it on the UI thread. Retry hides the overlay and
 * reloads the fixed start URL. Back presses step through the web view's history before reaching
 * the activity.
 */
package com.rentatro.app;

import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    private LinearLayout errorView;
    private TextView errorText;
    private static final String SITE_URL = "https://app-site.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is only replaced when the bridge and its web view exist. Each callback calls
        // super, so the bridge's own handling still runs.
        if (getBridge() != null && getBridge().getWebView() != null) {
            final Bridge bridge = getBridge();
            final WebView wv = bridge.getWebView();
            wv.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only failures of the top-level page raise the overlay; failed images,
                    // scripts or iframes are ignored here.
                    if (request != null && request.isForMainFrame()) {
                        showError("LOAD: " + error.getErrorCode() + " " + error.getDescription() + "\n" + request.getUrl());
                    }
                }
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (request != null && request.isForMainFrame() && errorResponse != null) {
                        // For example, a 503 response gives "HTTP: 503", followed by the requested
                        // URL on the next line.
                        showError("HTTP: " + errorResponse.getStatusCode() + "\n" + request.getUrl());
                    }
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("SSL: ");
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID: sb.append("NOTYETVALID"); break;
                        case SslError.SSL_EXPIRED: sb.append("EXPIRED"); break;
                        case SslError.SSL_IDMISMATCH: sb.append("IDMISMATCH"); break;
                        case SslError.SSL_UNTRUSTED: sb.append("UNTRUSTED"); break;
                        case SslError.SSL_DATE_INVALID: sb.append("DATE_INVALID"); break;
                        case SslError.SSL_INVALID: sb.append("INVALID"); break;
                        // Codes without a named case are written as their raw integer.
                        default: sb.append(error.getPrimaryError());
                    }
                    sb.append("\n").append(error.getUrl());
                    showError(sb.toString());
                    // The handler goes to the superclass unchanged after the overlay is shown, so
                    // whether the load proceeds is decided there.
                    super.onReceivedSslError(view, handler, error);
                }
            });
            // Web content debugging is turned on only when the app is flagged as debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // This runs even when the bridge setup above was skipped, so showError and the retry
        // button still have their views.
        buildErrorView();
    }

    private void buildErrorView() {
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        // Padding here is in pixels, text sizes below in sp.
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(0xFF0F172A);
        errorView.setPadding(64, 64, 64, 64);
        errorView.setVisibility(View.GONE);

        TextView title = new TextView(this);
        title.setText("Нет соединения");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);

        errorText = new TextView(this);
        errorText.setTextColor(0xB3FFFFFF);
        errorText.setTextSize(12);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, 24, 0, 40);

        Button retry = new Button(this);
        retry.setText("Повторить");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is hidden first, so a failure during the reload shows it again with
                // fresh details. The start page is loaded, not the URL that failed.
                errorView.setVisibility(View.GONE);
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) {
                    wv.loadUrl(SITE_URL);
                }
            }
        });

        errorView.addView(title);
        errorView.addView(errorText);
        errorView.addView(retry);

        // The overlay is added on top of the existing content at full size. It starts GONE, so it
        // covers nothing until an error.
        addContentView(errorView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));
    }

    private void showError(final String details) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This guards against a callback that arrives before buildErrorView has run.
                if (errorView != null && errorText != null) {
                    errorText.setText(details);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // Only when the web view has no history left does the activity's default back handling
        // run.
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
            return;
        }
        super.onBackPressed();
    }
}
