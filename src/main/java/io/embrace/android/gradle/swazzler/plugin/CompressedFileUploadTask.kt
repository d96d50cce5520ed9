/*
 * Uploads one compressed file to an Embrace endpoint when the task runs. The file, build id, file
 * name and endpoint are task inputs; with the app id and API token they form an UploadFileParams,
 * which the network service from the injected dependency provider sends. Each result kind is
 * logged, and this method does not throw on a failed upload.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.SkipWhenEmpty

open class CompressedFileUploadTask : GradleUploadTask() {
    private val logger = Logger.newLogger(CompressedFileUploadTask::class.java)

    @get:InputFiles
    @get:SkipWhenEmpty
    val uploadFile: RegularFileProperty = objects.fileProperty()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val filename: Property<String> = objects.property(String::class.java)

    /**
     * Uses the PROGUARD endpoint unless a caller sets another value.
     */
    @get:Input
    val endpoint: Property<EmbraceEndpoint> = objects.property(EmbraceEndpoint::class.java).convention(EmbraceEndpoint.PROGUARD)

    override fun onRun() {
        uploadFile()
    }

    private fun uploadFile() {
        val fileToUpload = uploadFile.asFile.get()
        logger.info("Uploading compressed file {${fileToUpload.path}}")

        val uploadFileParams = UploadFileParams(
            endpoint.get(),
            appId.get(),
            apiToken.get(),
            fileToUpload,
            filename.get(),
            buildId.get()
        )

        val result = dependencyInjectionProvider.get().networkService.uploadFile(
            uploadFileParams
        )

        when (result) {
            is HttpCallResult.Success -> logger.info(
                "File was successfully uploaded. \n" +
                    "Variant=${variantInfo.get().name} build_id=${buildId.get()} \n"
            )

            is HttpCallResult.Failure -> logger.warn(
                "Failed to upload file. \n" +
                    "Variant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                    "Status=${result.code} Error=${result.errorMessage} \n"
            )

            is HttpCallResult.Error -> {
                // Only the Error case, where the call threw, goes to the build reporter, and it
                // passes the exception alone, without the variant name that GradleTask.onException
                // adds.
                logger.warn(
                    "Failed to upload file \n" +
                        "Variant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                        "Exception=${result.exception} \n"
                )
                buildReporter.get().onException(result.exception)
            }
        }
    }
}
