@file:JvmName("ConfigKt")

package io.embrace.android.gradle.swazzler.config

private const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://symbol-store.example"

private const val DEFAULT_SWAZZLER_METHOD_SUFFIX = "\$swazzle"

internal fun getBaseUrl(symbolStoreHostUrl: String): String =
    when {
      symbolStoreHostUrl.startsWith("http://") || symbolStoreHostUrl.startsWith("https://") ->
          symbolStoreHostUrl
      else -> "https://$symbolStoreHostUrl"
    }
