/*
 * Small Android callback classes for the instrumentation tests. Three of them extend or implement
 * a framework listener or WebViewClient type that receives hook calls. Plain declares a matching
 * onClick signature without any such supertype, which shows that the supertype alone decides
 * whether a class is instrumented.
 */
package io.embrace.android.gradle.swazzler.instrumentation;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Classes for the instrumentation tests. */
public class Fixtures {
    public static class ClickListener implements View.OnClickListener {
        public int clicks;

        @Override
        public void onClick(View view) {
            clicks++;
        }
    }

    public static class LongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    }

    public static class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
    }

    public static class Plain {
        public void onClick(View view) {
        }
    }
}
