package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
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
        val embraceExtensionInternal = project.extensions.getByType(EmbraceExtensionInternal::class.java)
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)

        val compressionTask = project.registerTask(
            "deobfuscationMappingCompressionTask", FileCompressionTask::class.java, variant
        ) { task ->
            task.originalFile.fileProvider(project.layout, nativeObfuscationMappingFileProvider)
            task.compressedFile.set(
                project.layout.buildDirectory.file("intermediates/embrace/mapping/${variant.name}/mapping.txt")
            )
            task.mustRunAfter(nativeObfuscationTask)
        }
        val uploadTask = project.registerTask(
            "deobfuscationMappingUploadTask", CompressedFileUploadTask::class.java, variant
        ) { task ->
            task.uploadFile.set(compressionTask.flatMap { it.compressedFile })
            task.appId.set(variantExtension.appId)
            task.apiToken.set(embraceExtensionInternal.apiToken)
            task.buildId.set(variantExtension.buildId)
            task.filename.set("mapping.txt")
            task.endpoint.set(EmbraceEndpoint.PROGUARD)
        }
        nativeObfuscationTask.configure { it.finalizedBy(uploadTask) }
        logger.debug("Registered ${compressionTask.name} and ${uploadTask.name}")
    }
}
