package io.embrace.android.gradle.swazzler.config

/**
 * Null or empty arguments fall back to the defaults, but a blank string is kept.
 */
class Config(symbolStoreHostUrlArg: String? = null, swazzlerMethodSuffixArg: String? = null) {
  val symbolStoreHostUrl =
      if (symbolStoreHostUrlArg.isNullOrEmpty()) "https://symbol-store.example"
      else symbolStoreHostUrlArg

  val swazzlerMethodSuffix =
      if (swazzlerMethodSuffixArg.isNullOrEmpty()) "\$swazzle"
      else swazzlerMethodSuffixArg
}
