/*
 * Looks up the native upload task for one variant by a name derived from the variant name. It logs
 * whether the task exists and returns the provider, or null when the lookup finds nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class Il2CppTaskFetcher(val project: Project) {
    private val logger = Logger.newLogger(Il2CppTaskFetcher::class.java)

    fun fetchTask(variant: AndroidCompactedVariantData): TaskProvider<Task>? {
        // The capitalized name here is only used in the debug message below.
        val variantCapitalized = StringUtils.capitalize(variant.name)

        logger.debug("Will search for native obfuscation task for variant=$variantCapitalized")

        // For a variant named "release", this gives "ndkUploadTaskRelease".
        val taskName = "ndkUploadTask" + variant.name.capitalize()
        val nativeTask = project.tryGetTaskProvider(taskName)

        if (nativeTask == null) {
            project.logger.info("No IL2CPP native task was found")
        } else {
            project.logger.info("$nativeTask was found")
        }

        return nativeTask
    }
}
