/*
 * Holds the symbol store host and the swazzler method suffix, and uses a built-in default for
 * either one when its argument is null or empty. getBaseUrl turns a host into a URL by adding an
 * https scheme when none is given.
 */
package io.embrace.android.gradle.swazzler.config

private const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://symbol-store.example"

private const val DEFAULT_SWAZZLER_METHOD_SUFFIX = "\$swazzle"

class Config(symbolStoreHostUrlArg: String? = null, swazzlerMethodSuffixArg: String? = null) {
  val symbolStoreHostUrl =
      if (symbolStoreHostUrlArg.isNullOrEmpty()) DEFAULT_SYMBOL_STORE_HOST_URL
      else symbolStoreHostUrlArg

  val swazzlerMethodSuffix =
      if (swazzlerMethodSuffixArg.isNullOrEmpty()) DEFAULT_SWAZZLER_METHOD_SUFFIX
      else swazzlerMethodSuffixArg
}

internal fun getBaseUrl(symbolStoreHostUrl: String): String =
    when {
      symbolStoreHostUrl.startsWith("http://") || symbolStoreHostUrl.startsWith("https://") ->
          symbolStoreHostUrl
      else -> "https://$symbolStoreHostUrl"
    }
