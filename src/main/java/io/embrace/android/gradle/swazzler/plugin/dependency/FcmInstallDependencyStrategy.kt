/*
 * Registers a metadata rule on firebase-messaging that adds the Embrace FCM artifact to that
 * module's variants, at the version passed to register. Every firebase-messaging version is
 * accepted.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

/**
 * Used to install Embrace FCM dependency.
 */
internal class FcmInstallDependencyStrategy @Inject constructor(embraceDependencyVersion: String) :
    BaseInstallDependencyStrategy() {
  override val embraceDependencyMetadata = EmbraceDependencyMetadata.Fcm(embraceDependencyVersion)
  override fun isDependencySupported(version: String): Boolean = true

  companion object Registrar : InstallDependencyStrategyRegistrar {
    override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
      // The params value becomes the @Inject constructor argument when Gradle instantiates the
      // rule.
      component.withModule("com.google.firebase:firebase-messaging", FcmInstallDependencyStrategy::class.java) {
        it.params(dependencyVersion)
      }
    }
  }
}
