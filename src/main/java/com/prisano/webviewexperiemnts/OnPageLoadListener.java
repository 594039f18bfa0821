/*
 * Callbacks through which the WebView clients report page events to a host: start, finish,
 * progress, errors, and file chooser requests, where the host's boolean return says whether it
 * took the chooser.
 */
package com.prisano.webviewexperiemnts;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

public interface OnPageLoadListener {
    void onStarted(WebView view, String url, Bitmap favicon);

    void onFinished(WebView view, String url);

    void onProgressChanged(WebView view, int newProgress);

    void onErrorReceived(android.webkit.WebView view, WebResourceRequest request, WebResourceError error);

    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
