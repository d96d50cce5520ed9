/*
 * Registers a metadata rule on androidx.compose.ui:ui that adds the Embrace Jetpack Compose
 * artifact, at the version passed to register, to every variant of that module. No Compose UI
 * version is rejected.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

/**
 * Used to install Embrace Jetpack Compose dependency.
 */
internal class JetpackComposeDependencyStrategy @Inject constructor(embraceDependencyVersion: String) :
    BaseInstallDependencyStrategy() {
  override val embraceDependencyMetadata = EmbraceDependencyMetadata.JetpackCompose(embraceDependencyVersion)
  override fun isDependencySupported(version: String): Boolean = true

  companion object Registrar : InstallDependencyStrategyRegistrar {
    override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
      // Gradle builds the rule itself and passes dependencyVersion from params to the @Inject
      // constructor.
      component.withModule("androidx.compose.ui:ui", JetpackComposeDependencyStrategy::class.java) {
        it.params(dependencyVersion)
      }
    }
  }
}
