/*
 * Robolectric tests that launch MainActivity fresh for each test and drive the WebViewClient it
 * puts on the bridge's WebView, covering the first load, the error overlay, retry and Back.
 * launch() keeps the WebView, the client read from its shadow and the overlay for the tests to
 * use. Error callbacks are called directly with hand-built requests, errors and responses, and
 * details() checks that the overlay is visible before it reads the message. The tests rely on the
 * overlay's child order: index 1 is the message text and index 2 is the retry control.
 */
package com.rentatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must match server.url in the capacitor.config.json asset, since that is the URL the activity
     * loads on launch.
     */
    private static final String SITE = "https://app-site.example/";
    /**
     * Used as the failing main-frame URL and as the SslError's URL, so it is the second line of
     * every overlay message.
     */
    private static final String PAGE = SITE + "rent/42";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private ViewGroup overlay;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        // Assumes MainActivity adds the overlay right after the WebView, which stays at index 0 of
        // the content frame.
        overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void launchShowsTheSiteWithTheClientAndHiddenOverlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(webView, content.getChildAt(0));
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        // Passes only when the client is a class nested inside MainActivity, so the activity must
        // have replaced the default client.
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(activity.getString(R.string.title_activity_main), activity.getTitle().toString());
    }

    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * A Boolean that stays null until the call is made. Unboxing null in assertFalse throws,
         * so the test also fails if the activity never calls the method.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void launchLeavesDebuggingOffInABuildThatIsNotDebuggable() {
        assertFalse(DebuggingShadow.debugging);
    }

    @Test
    public void mainFrameErrorsShowTheOverlayAndSubResourceErrorsDoNot() {
        // Sub-resource failures (isForMainFrame false) must leave the overlay hidden.
        client.onReceivedError(webView, request(SITE + "logo.png", false), loadError());
        client.onReceivedHttpError(webView, request(SITE + "api", false), httpError());
        assertEquals(View.GONE, overlay.getVisibility());

        client.onReceivedError(webView, request(PAGE, true), loadError());
        // The message format is "LOAD: <code> <description>", then the URL on the next line.
        // ERROR_HOST_LOOKUP is -2.
        assertEquals("LOAD: -2 net::ERR_NAME_NOT_RESOLVED\n" + PAGE, details());

        client.onReceivedHttpError(webView, request(PAGE, true), httpError());
        // Only the status code is shown, not the reason phrase.
        assertEquals("HTTP: 503\n" + PAGE, details());
    }

    @Test
    public void sslErrorShowsItsNameOrNumberAndIsCancelled() {
        // A one-element array lets the anonymous handler record the call.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        client.onReceivedSslError(webView, handler, sslError(SslError.SSL_EXPIRED));
        // A known code is shown by its name. Cancelling stops the load from going on over the bad
        // certificate.
        assertEquals("SSL: EXPIRED\n" + PAGE, details());
        assertTrue(cancelled[0]);

        client.onReceivedSslError(webView, handler, sslError(SslError.SSL_MAX_ERROR));
        // SslError does not record an out-of-range code, so the primary error is -1 and is shown
        // as a number.
        assertEquals("SSL: -1\n" + PAGE, details());
    }

    @Test
    public void retryHidesTheOverlayAndLoadsTheSite() {
        // Loading PAGE first shows that retry reloads SITE, not the last URL.
        webView.loadUrl(PAGE);
        client.onReceivedError(webView, request(PAGE, true), loadError());

        overlay.getChildAt(2).performClick();

        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        // With two history entries, goBack is possible once. After it there is no history left, so
        // the second Back press finishes the activity without another goBack.
        shadowOf(webView).pushEntryToHistory(SITE);
        shadowOf(webView).pushEntryToHistory(PAGE);

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private String details() {
        assertEquals(View.VISIBLE, overlay.getVisibility());
        return ((TextView) overlay.getChildAt(1)).getText().toString();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy returns the parsed URL for getUrl and mainFrame for every other method, so
        // only getUrl and boolean getters such as isForMainFrame can be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static WebResourceError loadError() {
        // An anonymous subclass supplies the code and description that the overlay prints.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    private static WebResourceResponse httpError() {
        // Only the 503 status matters to the overlay; the body is null.
        return new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null);
    }

    private static SslError sslError(int code) {
        // The certificate's contents are never shown; only the error code and PAGE reach the
        // message.
        return new SslError(code, new SslCertificate("CN=a", "CN=b", new Date(), new Date()), PAGE);
    }
}
