/*
 * Gradle component metadata rule that adds an Embrace artifact as a dependency to every variant of
 * a matched module, so consumers of that module get it transitively. Subclasses supply the
 * artifact and a version check; a rejected version only logs a warning and leaves the metadata
 * unchanged.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.artifacts.CacheableRule
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

/**
 * Cacheable rules let Gradle reuse their results, so execute must depend only on the module
 * metadata and the constructor parameter.
 */
@CacheableRule
internal abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {
  private val logger = Logger.newLogger(BaseInstallDependencyStrategy::class.java)

  protected abstract val embraceDependencyMetadata: EmbraceDependencyMetadata
  abstract fun isDependencySupported(version: String): Boolean

  override fun execute(metadataContext: ComponentMetadataContext) {
    val details = metadataContext.details
    val version = details.id.version
    if (!isDependencySupported(version)) {
      logger.warn(
          "Will not add embrace dependency ${embraceDependencyMetadata.gradleShortNomenclature()} " +
              "because we do not support ${details.id.group}:${details.id.name}:${details.id.version}"
      )
      return
    }

    metadataContext.details.allVariants {
      it.withDependencies {
        it.add(embraceDependencyMetadata.gradleShortNomenclature())
        logger.info("Successfully added ${embraceDependencyMetadata.gradleShortNomenclature()} as a dependency")
      }
    }
  }
}
