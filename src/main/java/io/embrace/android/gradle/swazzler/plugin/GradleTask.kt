/*
 * Base for the plugin's tasks. It holds the injected dependency provider, build reporter, test
 * checkpoints and variant data, and wraps configuration and execution with logging and error
 * reporting. init must set the variant during configuration before Gradle calls run. run records
 * breadcrumbs around the subclass's onRun and marks the task as executed in the checkpoints.
 * Exceptions in either phase are reported to the build reporter and the checkpoints, then
 * rethrown, wrapped in TaskException during init.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterAwareTask
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsAwareTask
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class GradleTask :
    DefaultTask(),
    BuildReporterAwareTask,
    DependencyInjectionAware,
    TestCheckpointsAwareTask {

    private val logger = Logger.newLogger(GradleTask::class.java)

    override val dependencyInjectionProvider: Property<DependencyInjectionProvider> =
        objects.property(DependencyInjectionProvider::class.java)

    override val buildReporter: Property<BuildReporter> = objects.property(BuildReporter::class.java)

    override val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objects.property(SwazzlerTestCheckPoints::class.java)

    @get:Internal
    val variantInfo: Property<AndroidCompactedVariantData> = objects.property(AndroidCompactedVariantData::class.java)

    // Provided by Gradle's injection at runtime.
    @get:Inject
    open val objects: ObjectFactory
        get() = throw UnsupportedOperationException()

    /**
     * The cast of this to T is unchecked, so the caller must choose this task's own type as T.
     */
    fun <T : GradleTask?> init(
        variantData: AndroidCompactedVariantData,
        configurationAction: Action<T>?
    ) {
        variantInfo.set(variantData)

        logger.debug("Task=" + name + " for variant=" + variantData.name + " is starting to get configured.")
        try {
            configurationAction?.execute(this as T)
        } catch (e: Exception) {
            testCheckpoints.get().exception(e)
            onException(e)
            // Wrapping the exception in TaskException names the failing task in the build error
            // and keeps the original exception as the cause.
            throw TaskException("An exception was thrown while initializing task: $name", e)
        }
    }

    @TaskAction
    fun run() {
        try {
            val msg = "Task=" + name + " for variant=" + variantInfo.get().name + " is starting execution."
            logger.debug(msg)
            buildReporter.get().onBreadcrumb(msg)
            onRun()
            // The task is marked as executed only after onRun returns without throwing.
            testCheckpoints.get().executed(name)
            buildReporter.get()
                .onBreadcrumb(
                    "Task=" +
                        name + " for variant=" + variantInfo.get()
                        .name + " finished execution."
                )
        } catch (e: Exception) {
            onException(e)
            testCheckpoints.get().exception(e)
            throw e
        }
    }

    abstract fun onRun()

    protected fun onException(ex: Exception) {
        // Uses orNull so that a failure before init has set the variant is still reported, with a
        // null variant name.
        buildReporter.get().onException(variantInfo.orNull?.name, ex)
    }
}
