package android.webkit;

/** Test fixture standing in for the Android class. */
public class WebView {
}
