/*
 * Gathers Gradle compatibility shims. Each helper checks the running Gradle version through
 * GradleVersion and picks a newer or an older API call, so callers keep one code path. The
 * provider helpers wrap configuration-time reads, add and map. The file helper falls back when a
 * method is missing at runtime instead of checking the version.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.build.api.variant.AndroidComponentsExtension

import io.embrace.android.gradle.swazzler.Logger

import java.io.File
import java.util.Collections

import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.HasMultipleValues
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Utility to perform Gradle version compatibility handling.
 */
object GradleCompatibilityHelper {

  private val logger = Logger.newLogger(javaClass)

  fun <T> forUseAtConfigurationTime(provider: Provider<T>): Provider<T> {
    return when {
      // Both bounds apply: Gradle 7.3 gets the wrapped provider, while 6.4 and 7.4 get the
      // provider back unchanged.
      GradleVersion.isAtLeast(GradleVersion.GRADLE_6_5) && GradleVersion.isBelow(GradleVersion.GRADLE_7_4) -> {
        logger.debug("Gradle version is between 6.5 and 7.4, we are forced to use provider.forUseAtConfigurationTime.")
        provider.forUseAtConfigurationTime()
      }
      else -> {
        logger.debug("Gradle version is below 6.5, or greater than 7.4. forUseAtConfigurationTime is either not needed or not supported")
        provider
      }
    }
  }

  /**
   * Zip file operations are treated as supported from Gradle 6.6 on.
   */
  fun isZipSupported(): Boolean = GradleVersion.isAtLeast(GradleVersion.GRADLE_6_6)

  fun isGradlePropertyAvailable(): Boolean = GradleVersion.isAtLeast(GradleVersion.GRADLE_6_2)

  /**
   * Adds the provider's value, wrapping it in a single-element list on Gradle versions affected by issue 22331.
   */
  fun <T> add(self: HasMultipleValues<T>, provider: Provider<out T>) {
    if (isGradleAffectedByIssue22331()) {
      // Wrapping in a singleton list sends the value through addAll, so the collection still gets
      // exactly one element for each provider value.
      self.addAll(provider.map { Collections.singletonList(it) })
    } else {
      self.add(provider)
    }
  }

  /**
   * Maps the provider, going through flatMap on Gradle versions affected by issue 7902 so that null results are kept.
   */
  fun <S, T> map(provider: Provider<T>, providerFactory: ProviderFactory, transformer: Transformer<out S, in T>): Provider<S> {
    return if (isGradleAffectedByIssue7902()) {
      provider.flatMap {
        val transformedResult = transformer.transform(it)
        // Both branches build a fresh provider for each value, and a null result gives a provider
        // with no value.
        if (transformedResult == null) {
          providerFactory.provider { null }
        } else {
          providerFactory.provider { transformedResult }
        }
      }
    } else {
      provider.map(transformer)
    }
  }

  fun isGradleAffectedByIssue19252(): Boolean {
    return GradleVersion.isBelow(GradleVersion.GRADLE_8_4)
  }

  private fun isGradleAffectedByIssue22331(): Boolean {
    return GradleVersion.isBelow(GradleVersion.GRADLE_8_0)
  }

  private fun isGradleAffectedByIssue7902(): Boolean {
    return GradleVersion.isBelow(GradleVersion.GRADLE_6_2)
  }

  fun RegularFileProperty.fileProvider(
    projectLayout: ProjectLayout,
    fileProvider: Provider<File>,
  ): RegularFileProperty {
    return try {
      // This call resolves to the member function, since Kotlin members win over extensions. On
      // Gradle versions without that member it throws NoSuchMethodError at runtime, and the
      // fallback then sets only a convention, which a later explicit value overrides.
      this.fileProvider(fileProvider)
    } catch (e: NoSuchMethodError) {
      // older Gradle without RegularFileProperty.fileProvider
      this.convention(projectLayout.file(fileProvider))
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun androidComponents(project: Project): AndroidComponentsExtension<*, *, *> {
    // getByType throws if no AndroidComponentsExtension is registered, so call this only after the
    // Android plugin is applied.
    return project.extensions.getByType(AndroidComponentsExtension::class.java) as AndroidComponentsExtension<*, *, *>
  }
}
