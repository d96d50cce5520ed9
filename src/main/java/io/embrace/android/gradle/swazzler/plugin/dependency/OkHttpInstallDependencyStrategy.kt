/*
 * Registers a metadata rule on the OkHttp module that adds the Embrace OkHttp artifact, at the
 * version passed to register, to that module's variants. OkHttp versions matching the unsupported
 * pattern are skipped, and only a warning is logged.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

/*
 * Used to install Embrace Okhttp dependency.
 */
internal class OkHttpInstallDependencyStrategy @Inject constructor(embraceDependencyVersion: String) :
    BaseInstallDependencyStrategy() {
  override val embraceDependencyMetadata = EmbraceDependencyMetadata.OkHttp(embraceDependencyVersion)

  /**
   * matches() requires the whole version string to fit the pattern, so a partial match still
   * counts as supported.
   */
  override fun isDependencySupported(version: String): Boolean =
      OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches().not()

  companion object Registrar : InstallDependencyStrategyRegistrar {
    override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
      component.withModule("com.squareup.okhttp3:okhttp", OkHttpInstallDependencyStrategy::class.java) {
        it.params(dependencyVersion)
      }
    }
  }
}
