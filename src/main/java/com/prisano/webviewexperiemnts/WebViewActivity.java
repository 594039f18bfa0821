/*
 * Hosts the app's WebView on a single screen: it wires the WebView to itself as page listener and
 * key listener, loads a fixed home page or restores saved history, and drives the splash, loading
 * and error UI from page events. The splash stays until the first page finishes, while the loading
 * view follows each start and finish. File chooser requests are launched as an activity for result
 * and answered in onActivityResult through the stored callback. Back keys first leave fullscreen,
 * then step back in history, and finally offer an exit dialog.
 */
package com.prisano.webviewexperiemnts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

public class WebViewActivity extends AppCompatActivity implements OnPageLoadListener, View.OnKeyListener {

    /**
     * Request code that matches chooser results in onActivityResult to the pending
     * filePathCallback.
     */
    private static final int FILE_CHOOSE_REQUEST_CODE = 100;
    private static final String WEBSITE_URL = "http://webview-home.example";

    private WebView mWebview;
    private View mLoadingview;
    private View mSplashView;
    private AlertDialog exitDialog;
    private FrameLayout mCustomViewContainer;

    /**
     * Pending chooser callback; set when a chooser is launched and cleared after it is answered,
     * so each request is answered at most once.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and initViews must run before
        // initParams uses them.
        setContentView(R.layout.activity_web_view);
        initViews();
        initParams(savedInstanceState);
    }

    private void initParams(Bundle savedInstanceState) {
        // The splash shows from the start and is hidden by onFinished once the first page has
        // loaded.
        setSplashView(true);
        setLoading(false);
        // Built once here, before any back key can reach showAppExitDialog, which reuses it.
        initAppExitDialog();
        // The WebView is wired in both cases. A fresh start loads the home page; a recreated
        // activity restores the saved history instead.
        setupWebview();
        if (savedInstanceState == null)
            mWebview.loadUrl(WEBSITE_URL);
        else
            mWebview.restoreState(savedInstanceState);
    }

    private void setupWebview() {
        // Fullscreen container handed over before any page loads, so it is in place when a page
        // enters fullscreen.
        mWebview.setCustomViewContainer(mCustomViewContainer);
        // Registers this activity as the page listener whose methods below react to page events.
        mWebview.setOnPageLoadListener(this);
        mWebview.setOnKeyListener(this);
    }

    private void initViews() {
        mWebview = findViewById(R.id.webview);
        mLoadingview = findViewById(R.id.loading_view);
        mSplashView = findViewById(R.id.splash_screen_view);
        mCustomViewContainer = findViewById(R.id.custom_view_container);
    }

    @Override
    public void onStarted(WebView view, String url, Bitmap favicon) {
        // Each page start shows the loading view; onFinished hides it again.
        setLoading(true);
    }

    @Override
    public void onFinished(WebView view, String url) {
        setLoading(false);
        // On later pages the splash is already gone, so this only keeps it hidden.
        setSplashView(false);
    }

    /**
     * Progress is ignored; the loading view follows only start and finish.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {

    }

    @Override
    public void onErrorReceived(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        // Any reported error opens the retry-or-exit dialog.
        showErrorDialog();
    }

    @Override
    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // FileChooserParams.createIntent exists only from Lollipop on; older versions return
        // false, leaving the request to the WebView's default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stored before launching so onActivityResult can answer it.
            this.filePathCallback = filePathCallback;
            try {
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, FILE_CHOOSE_REQUEST_CODE);
                // True tells the WebView this activity now owns the callback and will call it.
                return true;
            } catch (Exception e) {
                // the chooser could not be started; let the WebView handle it
                return false;
            }
        } else
            return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result for this request code with a callback still pending is delivered; a cancelled
        // chooser hands the callback null.
        if (requestCode == FILE_CHOOSE_REQUEST_CODE && this.filePathCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // parseResult turns the result code and returned intent into the chosen Uris.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                this.filePathCallback.onReceiveValue(results);
                // Cleared so a later result with the same code cannot answer a finished request.
                this.filePathCallback = null;
            } else {
                Uri[] results = new Uri[1];
                // Gives a one-element array whose element is the picked Uri only when the result
                // is OK and an intent came back; with RESULT_CANCELED it holds null.
                results[0] = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
                this.filePathCallback.onReceiveValue(results);
                this.filePathCallback = null;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                // Only the press acts; its release is just consumed.
            } else if (mCustomViewContainer.getVisibility() == View.VISIBLE) {
                // Goes through the chrome client's onHideCustomView so the container is hidden and
                // the page is told fullscreen ended.
                mWebview.getWebChromeClient().onHideCustomView();
            } else {
                goBack();
            }
            // Back events are always consumed, so the WebView gets no back handling of its own;
            // other keys return false and pass on.
            handled = true;
        }
        return handled;
    }


    private void goBack() {
        // Steps back in history while there is any; only at the first entry does back reach the
        // exit dialog.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        } else {
            showAppExitDialog();
        }
    }


    public void setLoading(boolean loading) {
        if (loading)
            mLoadingview.setVisibility(View.VISIBLE);
        else
            mLoadingview.setVisibility(View.GONE);
    }

    public void setSplashView(boolean show) {
        if (show)
            mSplashView.setVisibility(View.VISIBLE);
        else
            mSplashView.setVisibility(View.GONE);
    }

    public void showAppExitDialog() {
        // Repeated back presses while the dialog is up do not show it a second time.
        if (!exitDialog.isShowing())
            exitDialog.show();
    }

    private void showErrorDialog() {
        // Not cancelable, so the user must pick Retry, which reloads the current page, or Exit,
        // which finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("Something went wrong or check internet connection.")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mWebview.reload();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
    }

    private void initAppExitDialog() {
        // Created but not shown; showAppExitDialog shows this same instance each time.
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("Do you want exit app?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).create();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView history goes into the same bundle, which initParams passes to restoreState when
        // the activity is recreated.
        mWebview.saveState(outState);
    }
}
