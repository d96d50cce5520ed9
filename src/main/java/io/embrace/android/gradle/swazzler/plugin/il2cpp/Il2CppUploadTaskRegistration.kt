package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.isIl2CppMappingFilesUploadEnabled
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import java.io.File
import org.gradle.api.Project

/**
 * The IL2CPP mapping files that a Unity export leaves in its `unityLibrary` folder.
 */
private val IL2CPP_MAPPING_FILES = listOf("LineNumberMappings.json", "MethodMap.tsv")

/**
 * Registers, when `embrace.uploadIl2CppMappingFiles=true`, the compression and upload of each
 * IL2CPP mapping file, run after the variant's NDK upload.
 */
class Il2CppUploadTaskRegistration(
    private val project: Project,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) {
    private val logger = Logger.newLogger(Il2CppUploadTaskRegistration::class.java)

    fun register(variant: AndroidCompactedVariantData) {
        if (!project.isIl2CppMappingFilesUploadEnabled()) {
            logger.info("IL2CPP mapping files are not uploaded: embrace.uploadIl2CppMappingFiles is not true.")
            return
        }
        val ndkUploadTask = Il2CppTaskFetcher(project).fetchTask(variant)
        val symbolsDir = embraceExtensionInternal.unitySymbolsDir.orNull
        if (ndkUploadTask == null || symbolsDir == null) {
            logger.info("IL2CPP mapping files are not uploaded: no NDK upload task or no Unity symbols folder.")
            return
        }
        val mappingFiles = (symbolsDir.parentFile ?: symbolsDir).walkTopDown()
            .filter { it.isFile && it.name in IL2CPP_MAPPING_FILES }
            .toList()
        if (mappingFiles.isEmpty()) {
            logger.info("No IL2CPP mapping files were found beside ${symbolsDir.path}.")
            return
        }
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        val uploadTasks = mappingFiles.map { mappingFile ->
            val kind = mappingFile.nameWithoutExtension
            val compressionTask = project.registerTask(
                "il2cpp${kind}CompressionTask", FileCompressionTask::class.java, variant
            ) { task ->
                task.originalFile.set(mappingFile)
                task.compressedFile.set(
                    project.layout.buildDirectory.file("intermediates/embrace/il2cpp/${variant.name}/${mappingFile.name}")
                )
            }
            project.registerTask("il2cpp${kind}UploadTask", CompressedFileUploadTask::class.java, variant) { task ->
                task.uploadFile.set(compressionTask.flatMap { it.compressedFile })
                task.appId.set(variantExtension.appId)
                task.apiToken.set(embraceExtensionInternal.apiToken)
                task.buildId.set(variantExtension.buildId)
                task.filename.set(mappingFile.name)
                task.endpoint.set(EmbraceEndpoint.IL2CPP)
                task.mustRunAfter(ndkUploadTask)
            }
        }
        ndkUploadTask.configure { it.finalizedBy(uploadTasks) }
        logger.info("Registered the upload of ${mappingFiles.size} IL2CPP mapping file(s) for variant=${variant.name}")
    }
}
