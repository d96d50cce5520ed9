/*
 * Adds, for each app variant, a task that uploads the React Native source map once the variant's
 * JS bundle task has run. execute only defers to afterEvaluate. register then looks up the bundle
 * task by name and skips the variant when none exists, so a project without React Native gets no
 * task. The new task reads the bundle task's outputs lazily through a provider, plus the folder
 * holding the map, and takes app id and build id from the variant's extension.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.gradle.api.Project

/**
 * Registers `embraceRNSourcemapGeneratorFor<Variant>` after the variant's React Native bundle task.
 */
class EmbraceRnSourcemapGeneratorTaskRegistration(
    private val project: Project,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) {
    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTaskRegistration::class.java)

    fun execute(variant: AndroidCompactedVariantData) {
        // react.gradle creates its bundle task after the project is evaluated, later than this runs.
        project.afterEvaluate { register(variant) }
    }

    private fun register(variant: AndroidCompactedVariantData) {
        // For variant release this gives Release, so the names looked up are
        // createBundleReleaseJsAndAssets and then bundleReleaseJsAndAssets.
        val variantName = variant.name.capitalize()
        // The bundle task of React Native's Gradle plugin, else of its older react.gradle script.
        val bundleTask = project.tryGetTaskProvider("createBundle${variantName}JsAndAssets")
            ?: project.tryGetTaskProvider("bundle${variantName}JsAndAssets")
        if (bundleTask == null) {
            logger.info("No React Native bundle task was found for variant=${variant.name}.")
            return
        }
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        val sourcemapTask = project.registerTask(
            "embraceRNSourcemapGeneratorFor", EmbraceRnSourcemapGeneratorTask::class.java, variant
        ) { task ->
            task.bundleOutputs.from(bundleTask.map { it.outputs.files })
            // react.gradle writes the final source map here without declaring it as an output.
            val dirName = listOfNotNull(variant.flavorName?.ifEmpty { null }, variant.buildTypeName).joinToString("/")
            task.bundleOutputs.from(project.layout.buildDirectory.dir("generated/sourcemaps/react/$dirName"))
            task.appId.set(variantExtension.appId)
            task.apiToken.set(embraceExtensionInternal.apiToken)
            task.buildId.set(variantExtension.buildId)
            task.outputDirectory.set(project.layout.buildDirectory.dir("intermediates/embrace/sourcemap/${variant.name}"))
        }
        // finalizedBy makes the upload run whenever the bundle task runs, without making the
        // bundle task depend on it.
        bundleTask.configure { it.finalizedBy(sourcemapTask) }
    }
}
