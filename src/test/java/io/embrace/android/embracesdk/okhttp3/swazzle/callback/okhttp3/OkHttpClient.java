/*
 * Builder hooks that record constructorOnPostBody and preBuild in ViewSwazzledHooks.CALLS; the
 * parameters name okhttp3.OkHttpClient.Builder in full because this class's own OkHttpClient name
 * would hide it.
 */
package io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

/** Test fixture standing in for the SDK's hooks. */
public class OkHttpClient {
    public static class Builder {
        public static void _constructorOnPostBody(okhttp3.OkHttpClient.Builder builder) {
            ViewSwazzledHooks.CALLS.add("constructorOnPostBody");
        }

        public static void _preBuild(okhttp3.OkHttpClient.Builder builder) {
            ViewSwazzledHooks.CALLS.add("preBuild");
        }
    }
}
