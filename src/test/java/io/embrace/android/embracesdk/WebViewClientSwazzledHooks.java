/*
 * Appends preOnPageStarted and the URL to ViewSwazzledHooks.CALLS, so one list shows the order
 * across all hooks.
 */
package io.embrace.android.embracesdk;

import android.graphics.Bitmap;
import android.webkit.WebView;

/** Test fixture standing in for the SDK's hooks. */
public class WebViewClientSwazzledHooks {
    public static void _preOnPageStarted(WebView view, String url, Bitmap favicon) {
        ViewSwazzledHooks.CALLS.add("preOnPageStarted " + url);
    }
}
