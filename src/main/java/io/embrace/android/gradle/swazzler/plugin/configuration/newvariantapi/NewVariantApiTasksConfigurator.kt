package io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.util.AgpUtils
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import java.io.File

class NewVariantApiTasksConfigurator(
    private val project: Project,
    buildIdProvider: Provider<BuildIdProvider>,
    variantConfigurationBuilder: VariantConfigurationBuilder,
    config: Config,
    variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) : TasksConfigurator(
    project,
    buildIdProvider,
    variantConfigurationBuilder,
    config,
    variantConfigurationsListProperty
) {

    private val logger = Logger.newLogger(NewVariantApiTasksConfigurator::class.java)

    private val rnSourcemapGeneratorTaskRegistration: EmbraceRnSourcemapGeneratorTaskRegistration
    /**
     * Filled only inside the onVariants callback and keyed by variant name. If a second variant
     * has the same name, it replaces the first.
     */
    private val variantsForNewApi: MutableMap<String, Variant> = mutableMapOf()

    init {
        // Throws IllegalStateException if EmbraceExtensionInternal has not been registered on the
        // project, so that extension must exist before this configurator is constructed.
        val embraceExtensionInternal = checkNotNull(
            project.extensions.findByType(
                EmbraceExtensionInternal::class.java
            )
        )
        rnSourcemapGeneratorTaskRegistration = EmbraceRnSourcemapGeneratorTaskRegistration(
            this.project,
            embraceExtensionInternal
        )
    }

    override fun configureTasks() {
        GradleCompatibilityHelper.androidComponents(project).onVariants { variant ->
            logger.info("Configuring variant=${variant.name}")
            // Stored before onVariant runs, so any getNewVariantFor call made while this variant
            // is being handled finds it.
            variantsForNewApi[variant.name] = variant
            onVariant(AndroidCompactedVariantData.from(variant))
        }
    }

    @Suppress("UnstableApiUsage")
    override fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>
    ) {
        // res can be null. In that case the safe call skips registration and the injected
        // resources are not added to the variant.
        val sourceDirectories = getNewVariantFor(variant).sources.res
        sourceDirectories?.addGeneratedSourceDirectory(
            resourceInjectionTask,
            ResourceInjectionTask::generatedEmbraceResourcesDirectory
        )
    }

    override fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>
    ): Provider<File> {
        // When Dexguard is detected, the base-class lookup is used instead of the variant's
        // artifact.
        return if (AgpUtils.isDexguard(nativeObfuscationTask)) {
            logger.info("This app is using Dexguard. We will fetch mapping file the old way")
            super.fetchDeobfuscationMappingFile(variant, nativeObfuscationTask)
        } else {
            // Returns a lazy provider. The mapping artifact is resolved, and converted to a File,
            // only when the provider is queried.
            getNewVariantFor(variant)
                .artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
                .map { it.asFile }
        }
    }

    override fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData) {
        rnSourcemapGeneratorTaskRegistration.execute(variant)
    }

    @Suppress("UnstableApiUsage")
    override fun configureNdkUploadTask(
        ndkUploadTask: TaskProvider<NdkUploadTask>,
        variant: AndroidCompactedVariantData
    ) {
        // Registers the NDK upload task's output directory as generated res sources, in the same
        // way as resource injection. It is likewise skipped when res is null.
        getNewVariantFor(variant)
            .sources
            .res
            ?.addGeneratedSourceDirectory(
                ndkUploadTask,
                NdkUploadTask::generatedEmbraceResourcesDirectory
            )
    }

    /**
     * Called for a variant that was never stored, for example one whose onVariants callback has
     * not run, it fails with SwazzlerException.
     */
    private fun getNewVariantFor(variant: AndroidCompactedVariantData): Variant =
        variantsForNewApi[variant.name]
            ?: throw SwazzlerException(
                "New variant is null when trying to configure a task, for variant=${variant.name}"
            )
}
