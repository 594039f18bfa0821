/*
 * parseResult gives null unless the result is RESULT_OK with data; otherwise it gives every
 * ClipData item's Uri, or else the lone data Uri, or null.
 */
package com.prisano.webviewexperiemnts;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider, which answers FileChooserParams.parseResult on a
 * phone and is not here under Robolectric. Registered for every run in robolectric.properties.
 */
@Implements(FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null)
            return null;
        ClipData clipData = data.getClipData();
        if (clipData == null)
            return data.getData() == null ? null : new Uri[]{data.getData()};
        Uri[] uris = new Uri[clipData.getItemCount()];
        for (int i = 0; i < uris.length; i++)
            uris[i] = clipData.getItemAt(i).getUri();
        return uris;
    }
}
