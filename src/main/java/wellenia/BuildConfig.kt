/*
 * Exposes the build's version and environment as compile-time constants.
 */
package wellenia

public object BuildConfig {
  const val VERSION: String = "6.8.3"
  const val ENV: String = "prod"
}
