/*
 * A Gradle Action, run for each application variant, that registers three tasks for
 * transform-based swazzling and orders them around the Android build. The project clean task
 * depends on clean and is finalized by preBuild and by the rules cleaner. The cleaner is finalized
 * by the variant's swazzle transform task. The rules generator depends on both of those tasks and
 * on the variant's assemble task. The same SmartSwazzlingManager goes into the cleaner and the
 * generator. An UnknownTaskException that reaches the catch is logged and recorded in the test
 * checkpoints, not rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException

/**
 * Registration of smart swazzling tasks
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager
) : Action<ApplicationVariant> {

    private val logger = Logger.newLogger(SwazzlingRulesRegistration::class.java)
    /**
     * Construction fails if the test checkpoints extension is missing.
     */
    private val testCheckpoints: SwazzlerTestCheckPoints =
        checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java))
            .testCheckpoints.get()

    override fun execute(variant: ApplicationVariant) {
        try {
            logger.info("Registering swazzling rules tasks")
            // The trailing null stands where the other two calls pass a configuration lambda, so
            // this task gets no extra setup at registration.
            val embraceProjectCleanTask = project.registerTask(
                "cleanEmbraceProjectFor", EmbraceProjectCleanTask::class.java, AndroidCompactedVariantData.from(variant), null
            )
            // The cleaner and the generator share the manager instance given to this Action at
            // construction.
            val rulesCleanerTask = project.registerTask(
                "cleanEmbraceSwazzlingRulesFor", SwazzlingRulesCleanerTask::class.java, AndroidCompactedVariantData.from(variant)
            ) { task ->
                task.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
            }
            val rulesGeneratorTask = project.registerTask(
                "generateEmbraceSwazzlingRulesFor", SwazzlingRulesGeneratorTask::class.java, AndroidCompactedVariantData.from(variant)
            ) { task ->
                task.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
            }

            // configure only queues the action; Gradle runs it when the task is configured, and
            // that is when these dependencies take effect.
            embraceProjectCleanTask.configure { task ->
                task.finalizedBy(project.tryGetTaskProvider("preBuild"))
                task.dependsOn(project.tryGetTaskProvider("clean"))
                task.finalizedBy(rulesCleanerTask)
                logger.debug("Successfully configured Gradle task: ${embraceProjectCleanTask.name}")
            }
            // Task names come from the capitalized variant name: variant debug looks up
            // transformClassesWithSwazzleForDebug.
            rulesCleanerTask.configure { task ->
                task.finalizedBy(project.tryGetTaskProvider("transformClassesWithSwazzleFor${variant.name.capitalize()}"))
                logger.debug("Successfully configured Gradle task: ${rulesCleanerTask.name}")
            }
            rulesGeneratorTask.configure { task ->
                task.dependsOn(embraceProjectCleanTask)
                task.dependsOn(rulesCleanerTask)
                // Generation waits for the variant's assemble task, for example assembleDebug for
                // variant debug.
                task.dependsOn(project.tryGetTaskProvider("assemble${variant.name.capitalize()}"))
                logger.debug("Successfully configured Gradle task: ${rulesGeneratorTask.name}")
            }
            logger.info("Swazzling rules tasks successfully registered")
        } catch (e: UnknownTaskException) {
            logger.info("Missing dependent Gradle task(s). Skipping registration of Gradle task: name=generateEmbraceSwazzlingRulesFor, variant=${variant.name}.")
            // The build carries on without these tasks, and the exception is kept in the
            // checkpoints for inspection.
            testCheckpoints.exception(e)
        }
    }
}
