/*
 * Registers a ResourceInjectionTask for a variant and wires its inputs from the plugin's internal
 * extension. The extension is looked up once when this class is built, and checkNotNull throws if
 * it has not been added to the project yet. register finds the variant's entry by name and returns
 * null without registering anything when that entry has no app id. Otherwise it copies the entry's
 * values into the task's properties inside the configuration action.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Registration of Embrace resources injection task
 */
class ResourcesInjectionRegistration(private val project: Project) {

    private val logger = Logger.newLogger(ResourcesInjectionRegistration::class.java)
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    fun register(variant: AndroidCompactedVariantData): TaskProvider<ResourceInjectionTask>? {
        // Throws if the variant has no entry with this name.
        val variantConfiguration = embraceExtensionInternal.variants.getByName(variant.name)
        // The null return is how callers learn that no resources task exists for this variant.
        if (variantConfiguration.appId.orNull == null) {
            return null
        }
        val resourceInjectionTask = project.registerTask(
            ResourceInjectionTask.NAME,
            ResourceInjectionTask::class.java,
            variant
        ) { task ->
            task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
            // appId is handed over as the provider itself, since it exposes orNull, so the task
            // property follows it lazily.
            task.appId.set(variantConfiguration.appId)
            task.flavorName.set(variantConfiguration.flavorName)
            task.sdkConfig.set(variantConfiguration.sdkConfig)
            task.buildTypeName.set(variantConfiguration.buildTypeName)
            task.buildId.set(variantConfiguration.buildId)
            task.generatedEmbraceResourcesDirectory.set(variantConfiguration.embraceGeneratedResourcesForResourceInjectionPath)
        }
        logger.info("Successfully registered Gradle task: {name=${resourceInjectionTask.name}, variant=${variant.name}}.")
        return resourceInjectionTask
    }
}
