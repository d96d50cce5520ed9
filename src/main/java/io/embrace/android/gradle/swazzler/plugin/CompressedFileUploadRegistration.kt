/*
 * Pairs a compression task with an upload task for one variant and returns the upload task. The
 * upload's file comes from the compression task's output provider, which also makes Gradle run the
 * compression first.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Registers `<compressionName><Variant>`, which compresses the file that [configureCompression]
 * sets into [compressedPath] of the build folder, and `<uploadName><Variant>`, which uploads the
 * result as [filename] to [endpoint] under the variant's app id, API token and build id.
 */
fun Project.registerCompressedFileUpload(
    variant: AndroidCompactedVariantData,
    compressionName: String,
    uploadName: String,
    compressedPath: String,
    filename: String,
    endpoint: EmbraceEndpoint,
    configureCompression: Action<FileCompressionTask>
): TaskProvider<CompressedFileUploadTask> {
    val embraceExtensionInternal = extensions.getByType(EmbraceExtensionInternal::class.java)
    // getByName throws if the extension holds no entry for this variant.
    val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
    val compressionTask = registerTask(compressionName, FileCompressionTask::class.java, variant) { task ->
        task.compressedFile.set(layout.buildDirectory.file(compressedPath))
        configureCompression.execute(task)
    }
    return registerTask(uploadName, CompressedFileUploadTask::class.java, variant) { task ->
        task.uploadFile.set(compressionTask.flatMap { it.compressedFile })
        task.appId.set(variantExtension.appId)
        // The API token is project-wide, while the app id and build id come from the variant's
        // entry.
        task.apiToken.set(embraceExtensionInternal.apiToken)
        task.buildId.set(variantExtension.buildId)
        task.filename.set(filename)
        task.endpoint.set(endpoint)
    }
}
