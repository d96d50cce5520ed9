/*
 * For a Unity export, finds IL2CPP's mapping files and registers one compress-and-upload task pair
 * per file, sent to the IL2CPP endpoint. register returns early, logging at info level, in three
 * cases: when isIl2CppMappingFilesUploadEnabled is false, when there is no NDK upload task or no
 * Unity symbols folder, and when no mapping file is found. Each upload must run after the
 * variant's NDK upload and is attached as its finalizer, so running the NDK upload brings the
 * uploads in.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.isIl2CppMappingFilesUploadEnabled
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerCompressedFileUpload
import java.io.File
import org.gradle.api.Project

/**
 * The IL2CPP mapping files that a Unity export leaves in its `unityLibrary` folder, in IL2CPP's
 * output (`.../il2cppOutput/Symbols/`).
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
        // orNull yields null for an unset property instead of throwing.
        val symbolsDir = embraceExtensionInternal.unitySymbolsDir.orNull
        if (ndkUploadTask == null || symbolsDir == null) {
            logger.info("IL2CPP mapping files are not uploaded: no NDK upload task or no Unity symbols folder.")
            return
        }
        // IL2CPP writes them into the export's unityLibrary, wherever the native symbols come from;
        // copies in build folders are left out, so that each file is uploaded once.
        val unityLibrary = listOf(project.rootDir, project.projectDir).map { File(it, "unityLibrary") }.firstOrNull { it.isDirectory }
        // onEnter prunes every folder named build along with its subtree. A file counts only when
        // its name is in the list and its grandparent folder is il2cppOutput, compared ignoring
        // case, as in il2cppOutput/Symbols/MethodMap.tsv. distinctBy keeps the first file met per
        // name in walk order, so at most two files remain.
        val mappingFiles = unityLibrary?.walkTopDown()?.onEnter { it.name != "build" }
            ?.filter { it.isFile && it.name in IL2CPP_MAPPING_FILES && it.parentFile.parentFile?.name.equals("il2cppOutput", true) }
            ?.distinctBy { it.name }?.toList().orEmpty()
        // Also empty when no unityLibrary folder was found, in which case the log names the
        // literal unityLibrary.
        if (mappingFiles.isEmpty()) {
            logger.info("No IL2CPP mapping files were found in ${unityLibrary ?: "unityLibrary"}.")
            return
        }
        // The file name without its extension keys the task names, so LineNumberMappings.json
        // gives il2cppLineNumberMappingsCompressionTask and il2cppLineNumberMappingsUploadTask.
        val uploadTasks = mappingFiles.map { mappingFile ->
            val kind = mappingFile.nameWithoutExtension
            project.registerCompressedFileUpload(
                variant,
                "il2cpp${kind}CompressionTask",
                "il2cpp${kind}UploadTask",
                "intermediates/embrace/il2cpp/${variant.name}/${mappingFile.name}",
                mappingFile.name,
                EmbraceEndpoint.IL2CPP
            ) { task ->
                task.originalFile.set(mappingFile)
            }.also { upload -> upload.configure { it.mustRunAfter(ndkUploadTask) } }
        }
        // finalizedBy takes the whole list, so every mapping upload is scheduled after the NDK
        // upload runs.
        ndkUploadTask.configure { it.finalizedBy(uploadTasks) }
        logger.info("Registered the upload of ${mappingFiles.size} IL2CPP mapping file(s) for variant=${variant.name}")
    }
}
