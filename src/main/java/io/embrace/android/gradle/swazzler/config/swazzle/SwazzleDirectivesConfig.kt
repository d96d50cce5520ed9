/*
 * Defines, as nested maps of strings and lists, the instructions that swazzler applies: each map
 * names a target interface or class, then lists methods by name and JVM signature with a
 * replacement body written as Java source text. The four directives wrapped in SwazzleDirective
 * and gathered into the public swazzleDirectives set are what other code reads. Because
 * SwazzleDirective is a data class over a map, directives compare by map content, so the set keeps
 * only one of any two equal maps.
 */
package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Targets an interface rather than a class, so it uses the "interface" key; the body calls the
 * click hook with the listener and the view before the `$.METHOD(view)` call.
 */
private val VIEW_ONCLICKLISTENER_DIRECTIVE = mapOf(
    "interface" to "android.view.View\$OnClickListener",
    "methods" to listOf(
        mapOf(
            "name" to "onClick",
            "signature" to "(Landroid/view/View;)V",
            "body" to "public void onClick(android.view.View view) {io.embrace.android.embracesdk.ViewSwazzledHooks.OnClickListener._preOnClick(this, view);\$.METHOD(view);}"
        )
    )
)

/**
 * Same shape as the click directive, but the signature ends in Z (boolean), so the body returns
 * the value of `$.METHOD(view)` after the hook has run.
 */
private val VIEW_ONLONGCLICKLISTENER_DIRECTIVE = mapOf(
    "interface" to "android.view.View\$OnLongClickListener",
    "methods" to listOf(
        mapOf(
            "name" to "onLongClick",
            "signature" to "(Landroid/view/View;)Z",
            "body" to "public boolean onLongClick(android.view.View view) {io.embrace.android.embracesdk.ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view);" +
                "return \$.METHOD(view);}"
        )
    )
)

/**
 * Targets a class through the "class" key; the three descriptor types in the signature match the
 * three Java parameters, and the body passes all three unchanged to both the hook and `$.METHOD`.
 */
private val WEBVIEW_CLIENT_DIRECTIVE = mapOf(
    "class" to "android.webkit.WebViewClient",
    "methods" to listOf(
        mapOf(
            "name" to "onPageStarted",
            "signature" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
            "body" to "public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {" +
                "io.embrace.android.embracesdk.WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon);" +
                "return \$.METHOD(view, url, favicon);" +
                "}"
        )
    )
)

/**
 * The only directive with an "init" entry, whose "post-body" block hands the builder instance to a
 * hook; build takes no arguments, so the "()Lokhttp3/OkHttpClient;" signature pairs with a
 * `$.METHOD()` call made after the pre-build hook.
 */
private val OKHTTP_BUILDER_DIRECTIVE = mapOf(
    "class" to "okhttp3.OkHttpClient\$Builder",
    "init" to mapOf(
        "post-body" to
            "{io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._constructorOnPostBody(this);}"
    ),
    "methods" to listOf(
        mapOf(
            "name" to "build",
            "signature" to "()Lokhttp3/OkHttpClient;",
            "body" to "public okhttp3.OkHttpClient build() {" +
                "io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._preBuild(this);" +
                "return \$.METHOD();" +
                "}"
        )
    )
)

// Built but not part of swazzleDirectives.
private val FCM_CLIENT_DIRECTIVE = mapOf(
    "class" to "com.google.firebase.messaging.FirebaseMessagingService",
    "methods" to listOf(
        mapOf(
            "name" to "onMessageReceived",
            "signature" to "(Lcom/google/firebase/messaging/RemoteMessage;)V",
            "body" to
                "public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {" +
                "io.embrace.android.embracesdk.fcm.swazzle.callback.com.android.fcm.FirebaseSwazzledHooks._onMessageReceived(remoteMessage);" +
                "return \$.METHOD(remoteMessage);}"
        )
    )
)

/**
 * Prefabricated Swazzle instructions for swazzler to operate.
 */
val swazzleDirectives: Set<SwazzleDirective> = setOf(
    SwazzleDirective(directive = VIEW_ONCLICKLISTENER_DIRECTIVE),
    SwazzleDirective(directive = VIEW_ONLONGCLICKLISTENER_DIRECTIVE),
    SwazzleDirective(directive = WEBVIEW_CLIENT_DIRECTIVE),
    SwazzleDirective(directive = OKHTTP_BUILDER_DIRECTIVE)
)
