/*
 * Drives the shared TasksConfigurator steps from AGP's applicationVariants collection, remembering
 * each ApplicationVariant by name so later steps can reach it. Generated resource folders of the
 * resource injection and native upload tasks are registered on that variant. The sourcemap step
 * goes to a registration object built once per configurator.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration.oldvariantapi

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.ResourcesGenerator
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Wires the tasks through AGP's older variant API (`applicationVariants`).
 */
class OldVariantApiTasksConfigurator(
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
    /**
     * Filled only inside configureTasks; a name missing here makes registerGeneratedResFolder
     * throw.
     */
    private val variantsForOldApi: MutableMap<String, ApplicationVariant> = mutableMapOf()

    private val rnSourcemapGeneratorTaskRegistration = EmbraceRnSourcemapGeneratorTaskRegistration(
        project,
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
    )

    override fun configureTasks() {
        // all runs the callback for variants that already exist and for any added later.
        project.extensions.getByType(AppExtension::class.java).applicationVariants.all { variant ->
            variantsForOldApi[variant.name] = variant
            onVariant(AndroidCompactedVariantData.from(variant))
        }
    }

    override fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>
    ) = registerGeneratedResFolder(variant, resourceInjectionTask)

    override fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData) {
        rnSourcemapGeneratorTaskRegistration.execute(variant)
    }

    override fun configureNdkUploadTask(ndkUploadTask: TaskProvider<NdkUploadTask>, variant: AndroidCompactedVariantData) =
        registerGeneratedResFolder(variant, ndkUploadTask)

    /**
     * T must be both a Task and a ResourcesGenerator, so that it can serve as the builder and
     * supply the generated resources folder.
     */
    private fun <T> registerGeneratedResFolder(variant: AndroidCompactedVariantData, task: TaskProvider<T>)
        where T : Task, T : ResourcesGenerator {
        val applicationVariant = variantsForOldApi[variant.name]
            ?: throw SwazzlerException("Old variant is null when trying to configure a task, for variant=${variant.name}")
        // builtBy ties the folder to the task, so AGP runs the task before it uses the folder;
        // flatMap keeps the path lazy.
        applicationVariant.registerGeneratedResFolders(
            project.files(task.flatMap { it.generatedEmbraceResourcesDirectory }).builtBy(task)
        )
    }
}
