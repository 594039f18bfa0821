/*
 * Forwards progress and file chooser requests to a registered OnPageLoadListener, shows fullscreen
 * custom views inside a host-supplied FrameLayout, and asks the user with a dialog before granting
 * geolocation. The listener and the container are both dereferenced directly, so each must be set
 * before the matching events arrive. The callback of the shown custom view is kept between show
 * and hide so the page can be told when fullscreen ends.
 */
package com.prisano.webviewexperiemnts;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class WebChromeClient extends android.webkit.WebChromeClient {
    private OnPageLoadListener onPageLoadListener;

    private Context mContext;
    private FrameLayout mCustomViewContainer;
    /**
     * Callback of the custom view now shown; null when none is shown, and cleared once the page
     * has been notified on hide.
     */
    private CustomViewCallback mCustomViewCallback;

    /**
     * Not callable from outside; instances are made with a Context, which the geolocation dialog
     * is built on.
     */
    private WebChromeClient() {

    }

    public WebChromeClient(Context context) {
        this.mContext = context;
    }

    public void setOnPageLoadListener(OnPageLoadListener onPageLoadListener) {
        this.onPageLoadListener = onPageLoadListener;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Casts to this package's WebView, so this client only works when attached to that
        // subclass; a plain platform WebView would throw ClassCastException here.
        onPageLoadListener.onProgressChanged((WebView) view, newProgress);
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The listener's answer is returned unchanged: true means it has taken filePathCallback
        // and must call it later, false leaves the request to the WebView.
        return onPageLoadListener.onShowFileChooser(filePathCallback, fileChooserParams);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Saved so onHideCustomView can notify the page when fullscreen ends.
        mCustomViewCallback = callback;
        showCustomView(view);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        super.onShowCustomView(view, requestedOrientation, callback);
        // Same handling as the two-argument form; the requested orientation is not applied.
        mCustomViewCallback = callback;
        showCustomView(view);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        hideCustomView();
        // Tells the page that fullscreen has ended, also when the host hid the view itself.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }

    /**
     * Makes the container visible and on top, and drops any earlier child so only the new
     * fullscreen view remains in it.
     */
    private void showCustomView(View view) {
        getCustomViewContainer().setVisibility(View.VISIBLE);
        getCustomViewContainer().bringToFront();
        getCustomViewContainer().removeAllViews();
        getCustomViewContainer().addView(view);
    }

    /**
     * Empties the container before hiding it so the fullscreen view is detached and not kept.
     */
    private void hideCustomView() {
        getCustomViewContainer().removeAllViews();
        getCustomViewContainer().setVisibility(View.GONE);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);

        // Ask the user whether or not they want to allow access to Geolocation APIs.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Locations");
        // Cancelable, so the dialog can be dismissed without a choice, in which case neither
        // branch runs and the callback is not invoked.
        builder.setMessage(origin + " Would like to use your Current Location").setCancelable(true).setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Grants access; the third argument true asks the WebView to retain the decision
                // for this origin so the prompt is not repeated.
                callback.invoke(origin, true, true);
            }
        }).setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Denies access and also retains that decision for the origin.
                callback.invoke(origin, false, true);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public FrameLayout getCustomViewContainer() {
        return mCustomViewContainer;
    }

    /**
     * Must be called before any page enters fullscreen, since show and hide use the container
     * without a check.
     */
    public void setCustomViewContainer(FrameLayout mCustomViewContainer) {
        this.mCustomViewContainer = mCustomViewContainer;
    }
}
