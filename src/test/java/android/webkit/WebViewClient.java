/*
 * Declares WebViewClient with an empty onPageStarted for swazzling tests to wrap.
 */
package android.webkit;

import android.graphics.Bitmap;

/** Test fixture standing in for the Android class. */
public class WebViewClient {
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }
}
