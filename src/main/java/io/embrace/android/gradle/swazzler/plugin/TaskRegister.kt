/*
 * Registers per-variant Gradle tasks lazily and looks tasks up by name. registerTask derives the
 * task name from the variant, records registration on the project's test checkpoints right away,
 * and delays the task's init and its "configured" checkpoint until Gradle realizes the task.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

fun <T : GradleTask> Project.registerTask(
    name: String,
    taskClass: Class<T>,
    variant: AndroidCompactedVariantData,
    configurationAction: Action<T>? = null
): TaskProvider<T> {
    // The variant name is capitalized and appended, e.g. name "upload" with variant "release"
    // gives "uploadRelease".
    val taskName = name + variant.name.capitalize()
    logger.info("Registering task=${taskName}")
    // The project must already hold a TestCheckpointsExtension; otherwise checkNotNull throws
    // IllegalStateException before any task is registered.
    val testCheckpoints: SwazzlerTestCheckPoints =
        checkNotNull(extensions.findByType(TestCheckpointsExtension::class.java))
            .testCheckpoints.get()

    // Runs only when Gradle realizes the task, which may never happen if nothing requests it.
    val taskCreationAction: Action<T> = Action {
        // The task has been realized, which means it is being configured (not necessarily run).
        logger.info("Task=${taskName} has been realized.")
        it.init(variant, configurationAction)
        testCheckpoints.configured(taskName)
        logger.debug("Task=${taskName} configured.")
    }

    val taskProvider = tasks.register(taskName, taskClass, taskCreationAction)
    // Recorded at registration time, even if the task is never realized or configured.
    testCheckpoints.registered(taskName)
    logger.debug("Task=${taskName} registered.")
    return taskProvider
}

/**
 * The task of that name, or null when the project has none.
 */
fun Project.tryGetTaskProvider(name: String): TaskProvider<Task>? =
    try {
        tasks.named(name)
    } catch (e: UnknownTaskException) {
        null
    }
