/*
 * Uploads a React Native bundle with its source map. onRun picks the first `.bundle` file among
 * bundleOutputs and the file named after it plus `.map`, then writes both into one JSON object in
 * outputDirectory. It compresses that JSON with zstd and sends the compressed file to the
 * SOURCE_MAP endpoint with buildId. The registration wires bundleOutputs, buildId and the
 * credentials, and runs this task after the bundle task. A missing bundle or map ends the run with
 * a warning and no upload, while a failed compression fails the task.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor
import java.util.Base64
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory

/**
 * Puts the JS bundle (its bytes in Base64, as a Hermes bundle is bytecode) and its source map
 * (`<bundle file name>.map`), found among [bundleOutputs], together in one JSON file, compresses it
 * and uploads it.
 */
open class EmbraceRnSourcemapGeneratorTask : GradleUploadTask() {
    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTask::class.java)

    @get:InputFiles
    val bundleOutputs: ConfigurableFileCollection = objects.fileCollection()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:OutputDirectory
    val outputDirectory: DirectoryProperty = objects.directoryProperty()

    override fun onRun() {
        val files = bundleOutputs.asFileTree.files
        val bundle = files.firstOrNull { it.name.endsWith(".bundle") }
        // For a bundle named index.android.bundle the map must be named index.android.bundle.map;
        // only file names are compared, so the two may sit in different folders of the collection.
        val sourceMap = files.firstOrNull { it.name == bundle?.name + ".map" }
        if (bundle == null || sourceMap == null) {
            logger.warn("No JS bundle or source map was found in the bundle task's outputs.")
            return
        }
        val outputDir = outputDirectory.asFile.get()
        val combined = outputDir.resolve("sourcemap.json")
        // The folder is made before writing because writeText doesn't create missing folders.
        outputDir.mkdirs()
        combined.writeText(
            dependencyInjectionProvider.get().gson.toJson(mapOf("bundle" to Base64.getEncoder().encodeToString(bundle.readBytes()), "sourcemap" to sourceMap.readText()))
        )
        val compressed = ZstdFileCompressor(buildReporter).compress(combined, outputDir.resolve("compressed").path)
            ?: throw TaskException("Failed compressing the source map.")
        val result = dependencyInjectionProvider.get().networkService.uploadFile(
            UploadFileParams(EmbraceEndpoint.SOURCE_MAP, appId.get(), apiToken.get(), compressed, combined.name, buildId.get())
        )
        logCallResult(result, "Upload of the source map for build_id=${buildId.get()}")
    }
}
