package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerCompressedFileUpload
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper.fileProvider
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the compression and the upload of a variant's mapping file; the upload follows the
 * obfuscation task.
 */
class DeobfuscationArtifactUploadTaskRegistration(
    private val project: Project,
    private val nativeObfuscationTask: TaskProvider<Task>,
    private val nativeObfuscationMappingFileProvider: Provider<File>,
) {
    private val logger = Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java)

    fun register(variant: AndroidCompactedVariantData) {
        // The compressed copy goes under the variant's intermediates folder, and the uploaded name
        // is always mapping.txt, whatever the variant.
        val uploadTask = project.registerCompressedFileUpload(
            variant,
            "deobfuscationMappingCompressionTask",
            "deobfuscationMappingUploadTask",
            "intermediates/embrace/mapping/${variant.name}/mapping.txt",
            "mapping.txt",
            EmbraceEndpoint.PROGUARD
        ) { task ->
            task.originalFile.fileProvider(project.layout, nativeObfuscationMappingFileProvider)
            // mustRunAfter only orders the two tasks and adds no dependency. It is the finalizedBy
            // below that pulls the upload into the task graph.
            task.mustRunAfter(nativeObfuscationTask)
        }
        nativeObfuscationTask.configure { it.finalizedBy(uploadTask) }
        logger.debug("Registered the mapping file upload: ${uploadTask.name}")
    }
}
