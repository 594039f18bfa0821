/*
 * Enables JavaScript and attaches one WebChromeClient and one anonymous WebViewClient when the
 * view is inflated, so every page event ends up at a single OnPageLoadListener. The chrome client
 * is created once, kept in a final field and handed out both for wiring the custom view container
 * and through getWebChromeClient. The page callbacks call the listener without a null check, so
 * setOnPageLoadListener has to run before the first page starts loading.
 */
package com.prisano.webviewexperiemnts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The WebView of the layout. Hands the custom view container and the page-load listener on to its
 * own WebChromeClient, and reports page start, finish and errors to the same listener.
 */
public class WebView extends android.webkit.WebView {
    private OnPageLoadListener onPageLoadListener;
    private final WebChromeClient webChromeClient;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only page scripts ask for a location.
        getSettings().setJavaScriptEnabled(true);
        webChromeClient = new WebChromeClient(context);
        setWebChromeClient(webChromeClient);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                // The cast holds because this client is only ever attached to this subclass, which
                // lets listeners use the app's WebView type.
                onPageLoadListener.onStarted((WebView) view, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                onPageLoadListener.onFinished((WebView) view, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
                // Unlike start and finish, the error callback passes the platform view on uncast.
                onPageLoadListener.onErrorReceived(view, request, error);
            }
        });
    }

    public void setCustomViewContainer(FrameLayout customViewContainer) {
        webChromeClient.setCustomViewContainer(customViewContainer);
    }

    public void setOnPageLoadListener(OnPageLoadListener onPageLoadListener) {
        this.onPageLoadListener = onPageLoadListener;
        // The same listener is kept here for page events and in the chrome client for its own
        // events, so both sources reach one receiver.
        webChromeClient.setOnPageLoadListener(onPageLoadListener);
    }

    /**
     * The covariant return type gives callers the app's WebChromeClient, with its extra setters,
     * without a cast.
     */
    @Override
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }
}
