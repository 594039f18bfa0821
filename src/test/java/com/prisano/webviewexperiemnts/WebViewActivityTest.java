/*
 * Robolectric tests that start WebViewActivity from the package's launch intent and then drive it
 * by calling the WebView's client callbacks directly. Each test checks the results on view
 * visibility, on the dialogs recorded by ShadowDialog, on the WebView shadow's load, reload and
 * goBack counters, and on whether the activity is finishing. The activity and webView fields are
 * reassigned only through useActivity, so every helper targets whichever activity instance is
 * current. The dialog helpers assume the latest dialog is the AppCompat AlertDialog that the
 * activity has just shown.
 */
package com.prisano.webviewexperiemnts;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Kept so the recreation test can save this instance's state into a Bundle.
     */
    private ActivityController<? extends Activity> controller;
    private WebViewActivity activity;
    private WebView webView;

    /** Starts the app as Android's launcher does: the package's launch intent names the activity. */
    @Before
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prisano.webviewexperiemnts");
        // asSubclass fails unless the launcher class is an Activity, and the cast in useActivity
        // further requires it to be WebViewActivity.
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(start, intent).setup();
        useActivity((WebViewActivity) controller.get());
    }

    private void useActivity(WebViewActivity created) {
        activity = created;
        webView = activity.findViewById(R.id.webview);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private WebViewClient pageClient() {
        return shadowOf(webView).getWebViewClient();
    }

    /** Android hands a press and its release to the WebView's OnKeyListener; Robolectric's WebView doesn't. */
    private boolean pressBack() {
        // Reads the key listener from View's private fields mListenerInfo and mOnKeyListener, so
        // this depends on those field names.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // The non-short-circuit & always delivers both the press and the release, and the result
        // is true only if both were consumed.
        return listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                & listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String title(Dialog dialog) {
        // The AppCompat title id is needed because the activity's dialogs are support-library
        // AlertDialogs.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static Dialog click(int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click, such as the dismiss, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launchShowsSplashHidesLoadingAndLoadsHomePage() {
        assertEquals(View.VISIBLE, visibility(R.id.splash_screen_view));
        assertEquals(View.GONE, visibility(R.id.loading_view));
        // The home page must already be requested by the time setup() returns.
        assertEquals("http://webview-home.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageEventsDriveLoadingAndSplash() {
        pageClient().onPageStarted(webView, "http://a.example", null);
        assertEquals(View.VISIBLE, visibility(R.id.loading_view));
        // An intermediate progress value must not stop onPageFinished from hiding both overlays.
        webView.getWebChromeClient().onProgressChanged(webView, 50);
        pageClient().onPageFinished(webView, "http://a.example");
        assertEquals(View.GONE, visibility(R.id.loading_view));
        assertEquals(View.GONE, visibility(R.id.splash_screen_view));
        pageClient().onPageStarted(webView, "http://b.example", null);
        // Once the first page has finished, the splash stays hidden on later page starts.
        assertEquals(View.GONE, visibility(R.id.splash_screen_view));
    }

    @Test
    public void eachErrorOpensErrorDialogWhoseRetryReloadsAndExitFinishes() {
        // Null request and error are passed to show that the activity opens the dialog without
        // reading either of them.
        pageClient().onReceivedError(webView, null, null);
        assertEquals("Error", title(ShadowDialog.getLatestDialog()));
        assertFalse(click(BUTTON_POSITIVE).isShowing());
        // Retry must reload exactly once and must not finish the activity.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(activity.isFinishing());

        pageClient().onReceivedError(webView, null, null);
        // A second error shows a new dialog, so the shown count reaches 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        click(BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backHidesCustomViewThenGoesBackThenAsksOnceToExit() {
        List<String> told = new ArrayList<>();
        webView.getWebChromeClient().onShowCustomView(new View(activity), () -> told.add("hidden"));
        shadowOf(webView).setCanGoBack(true);
        // With a custom view showing, back only hides it, even though history exists, so goBack is
        // still 0.
        assertTrue(pressBack());
        assertEquals(View.GONE, visibility(R.id.custom_view_container));
        assertEquals(List.of("hidden"), told);
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Two presses with no history must still give one exit prompt, not one per press.
        pressBack();
        pressBack();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.app_name), title(ShadowDialog.getLatestDialog()));
        // The negative button closes the prompt and keeps the activity alive, so a later press can
        // ask again.
        assertFalse(click(BUTTON_NEGATIVE).isShowing());
        assertFalse(activity.isFinishing());
        pressBack();
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customViewIsShownAloneInContainerAndHiddenAgain() {
        FrameLayout container = activity.findViewById(R.id.custom_view_container);
        View first = new View(activity);
        View second = new View(activity);
        webView.getWebChromeClient().onShowCustomView(first, null);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The three-argument variant also replaces the view: the container ends up holding only
        // the second one.
        webView.getWebChromeClient().onShowCustomView(second, 0, null);
        assertEquals(1, container.getChildCount());
        assertSame(second, container.getChildAt(0));
        webView.getWebChromeClient().onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void fileChooserHandsCallbackChosenUriOrNullOnCancelOnce() {
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        // A chooser that can be built returns true and is started for a result with request code
        // 100.
        assertTrue(webView.getWebChromeClient().onShowFileChooser(webView, callback, chooser(chooser)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(chooser, started.intent);
        assertEquals(100, started.requestCode);

        // A cancelled result reaches the callback as a single null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, received.size());
        assertNull(received.get(0));
        webView.getWebChromeClient().onShowFileChooser(webView, callback, chooser(chooser));
        Uri chosen = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        // The same result is delivered twice, but the count only grows from 1 to 2, so the
        // activity hands a result to a callback once.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(2, received.size());
        assertArrayEquals(new Uri[]{chosen}, received.get(1));

        // When createIntent throws, the activity returns false instead of letting the exception
        // escape.
        assertFalse(webView.getWebChromeClient().onShowFileChooser(webView, callback, chooser(null)));
    }

    /** A page's file input; a null intent stands for one that cannot be made. */
    private static WebChromeClient.FileChooserParams chooser(Intent intent) {
        // Only createIntent affects the activity; the other methods return fixed values.
        return new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                if (intent == null)
                    throw new IllegalStateException("no chooser");
                return intent;
            }

            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    @Test
    public void locationPromptAnswersAllowAndDontAllow() {
        List<String> answers = new ArrayList<>();
        // Records each answer as "origin allow retain", so one list shows both the grant and the
        // remember flag.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://o.example", callback);
        assertEquals("Locations", title(ShadowDialog.getLatestDialog()));
        click(BUTTON_POSITIVE);
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://o.example", callback);
        click(BUTTON_NEGATIVE);
        // The allow flag follows the button pressed, while retain is true either way.
        assertEquals(List.of("http://o.example true true", "http://o.example false true"), answers);
    }

    @Test
    public void recreatedActivityRestoresStateAndIsWired() {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The new instance is built from the class with the saved Bundle, and useActivity points
        // the helpers at its views.
        useActivity(Robolectric.buildActivity(WebViewActivity.class).setup(saved).get());
        // A null last URL shows that a restored activity does not load the home page again.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        pageClient().onPageFinished(webView, "http://webview-home.example");
        assertEquals(View.GONE, visibility(R.id.splash_screen_view));
        // The back press opening the exit prompt shows that the key listener is attached again on
        // the new instance.
        assertTrue(pressBack());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
