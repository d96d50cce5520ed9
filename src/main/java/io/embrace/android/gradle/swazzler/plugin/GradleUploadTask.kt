/*
 * Gives upload tasks the app id and API token as task inputs, plus one way to report a call's
 * outcome. Changing either value makes Gradle treat the task as out of date.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

/**
 * A task that uploads to the symbol store under the variant's app id and API token.
 */
abstract class GradleUploadTask : GradleTask() {
    private val logger = Logger.newLogger(GradleUploadTask::class.java)

    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    @get:Input
    val apiToken: Property<String> = objects.property(String::class.java)

    /**
     * Logs how a call to the symbol store went, [action] naming it, and reports an exception; a
     * failed call never fails the build.
     */
    protected fun logCallResult(result: HttpCallResult, action: String) {
        // A Failure is only logged as a warning. Only an Error, where no answer came, also reaches
        // the build reporter.
        when (result) {
            is HttpCallResult.Success -> logger.info("$action succeeded.")
            is HttpCallResult.Failure -> logger.warn("$action failed. Status=${result.code} Error=${result.errorMessage}")
            is HttpCallResult.Error -> {
                logger.warn("$action failed. Exception=${result.exception}")
                buildReporter.get().onException(result.exception)
            }
        }
    }
}
