/*
 * Adds the Embrace core SDK to the implementation configuration when it is not already declared,
 * then registers metadata rules that attach further Embrace artifacts to the OkHttp, Firebase
 * Messaging and Compose UI modules. The work sits inside withDependencies, so it runs when the
 * configuration's dependencies are first needed, not when installDependencies is called. The core
 * SDK version, either the one the user declared or the plugin's BuildConfig.VERSION, is passed to
 * every registered rule, so all added Embrace artifacts share that version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencySet
import wellenia.BuildConfig

/**
 * Default registrars; each one registers a single metadata rule keyed on one third-party module.
 */
internal val installStrategies: Set<InstallDependencyStrategyRegistrar> =
    setOf(
        OkHttpInstallDependencyStrategy,
        FcmInstallDependencyStrategy,
        JetpackComposeDependencyStrategy
    )

internal fun Project.installDependencies(
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies,
) {
  val embraceExtensionInternal = this.extensions.getByType(
      EmbraceExtensionInternal::class.java
  )

  // We should respect user's input, if disableDependencyInjection then
  // don't inject any dependency
  val isDependencyInjectionDisabled = embraceExtensionInternal.disableDependencyInjection.get()
  // This flag is read once, when installDependencies runs; when it is true, neither the core SDK
  // nor any rule is installed.
  if (isDependencyInjectionDisabled) {
    logger.info(
        "Embrace dependencies will not be automatically installed because dependency injection is disabled."
    )
    return
  }

  configurations.named("implementation").configure {
    try {
      it.withDependencies { dependencySet ->
        val installedEmbraceCoreSdk = installEmbraceCoreSdk(this@installDependencies, dependencySet)
        project.dependencies.components { components ->

          installDependenciesStrategies.forEach {
            // Only the Compose registrar has its own switch; return@forEach skips just that
            // registrar and moves on to the next one.
            if (it.javaClass == JetpackComposeDependencyStrategy.Registrar::class.java) {
              if (embraceExtensionInternal.disableComposeDependencyInjection.get()) return@forEach
            }

            // Example: if the user declared the core SDK at version X, every rule receives X; if
            // not, every rule receives BuildConfig.VERSION.
            it.register(components, installedEmbraceCoreSdk.version)
            logger.debug("Dependency install strategy ${it.javaClass} successfully registered")
          }
        }
      }
    } catch (e: InvalidUserDataException) {
      logger.error(
          "This happens because someone that gets executed before swazzler-plugin is resolving " +
              "dependencies (either explicit or implicitly) at configuration time. We recommend " +
              "to find who's doing that, and fix it. Gradle does not recommend resolving dependencies " +
              "during configuration phase.")
      throw e
    }
  }
}

/**
 * Takes care of adding Core embrace-android-sdk as dependency
 */
private fun installEmbraceCoreSdk(
    project: Project,
    nonResolvedDependencies: DependencySet,
): EmbraceDependencyMetadata {

  val installedEmbraceSdkVersion = findInstalledEmbraceSdk(nonResolvedDependencies)

  // A core SDK entry declared without a version counts as absent here, so a versioned entry is
  // added next to it.
  if (installedEmbraceSdkVersion.isNullOrBlank()) {
    project.logger.info("Installing embrace-android-sdk dependency")
    val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core(BuildConfig.VERSION)
    val embraceSdkDependency = project.dependencies.create(embraceCoreSdkMetadata.gradleShortNomenclature())
    nonResolvedDependencies.add(embraceSdkDependency)
    project.logger.info("${embraceCoreSdkMetadata.gradleShortNomenclature()} successfully installed")
    return embraceCoreSdkMetadata
  } else {
    project.logger.info(
        "embrace-android-sdk will not be automatically installed because it has already been " +
            "added with version=$installedEmbraceSdkVersion"
    )
    project.logger.debug(
        "If any other embrace dependency gets installed will use version=$installedEmbraceSdkVersion"
    )
    return EmbraceDependencyMetadata.Core(installedEmbraceSdkVersion)
  }
}

/**
 * Matches on group and artefact name only and returns the first match's version, or null when
 * there is no match.
 */
private fun findInstalledEmbraceSdk(dependencySet: DependencySet) =
    dependencySet.find {
      val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()
      return@find it.group == embraceCoreSdkMetadata.group && it.name == embraceCoreSdkMetadata.artefact
    }?.version
