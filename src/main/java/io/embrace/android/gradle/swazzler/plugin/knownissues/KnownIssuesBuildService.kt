package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * A BuildService is a class that is instantiated once per build, so on each build, we check if it had any
 * known issues based on the registered ones during configuration, listening to the completion of each task
 * so we can check on the finish of the build if it had any issue or not. If it did have,
 * then it will perform any action that it's needed to be done.
 */
abstract class KnownIssuesBuildService :
    BuildService<KnownIssuesBuildService.Params>,
    OperationCompletionListener,
    AutoCloseable {

    enum class KnownIssueType {
        MOSHI,
        IRONSOURCE,
    }

    interface Params : BuildServiceParameters {
        val registeredKnownIssues: ListProperty<KnownIssueType>
    }

    private val logger = Logger.newLogger(KnownIssuesBuildService::class.java)

    /**
     * Built on first access from the registered types, in registration order.
     */
    val knownIssuesListeners: List<KnownIssueListener> by lazy {
        initializeKnownIssuesListeners()
    }

    private var detectedKnownIssue: KnownIssueListener? = null

    /**
     * Called for each completed task. Only failed tasks are inspected.
     */
    override fun onFinish(event: FinishEvent?) {
        if (event?.isFailure() == true) {
            (event.result as FailureResult).failures.forEach { failure ->
                failure.description?.let { failureDescription ->
                    knownIssuesListeners.forEach { knownIssue ->
                        if (knownIssue.isKnownIssue(failureDescription)) {
                            logger.warn("Known issue=${knownIssue.name} has been detected")
                            knownIssue.originalStacktrace = failureDescription
                            detectedKnownIssue = knownIssue
                            // This returns from onFinish, so only the first matching failure of
                            // this task is kept. A later failed task can replace it.
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * The detected issue acts here, once per build, rather than in onFinish.
     */
    override fun close() {
        detectedKnownIssue?.let { issue ->
            issue.performAction()
        }
        // With the issues defined in this package, this line is reached only when nothing matched,
        // because their actions throw.
        logger.debug("Build has finished and no known issue has been found.")
    }

    protected fun initializeKnownIssuesListeners(): List<KnownIssueListener> {
        return mutableListOf<KnownIssueListener>().apply {
            // Duplicate types in the list yield duplicate listeners.
            parameters.registeredKnownIssues.get()?.forEach { knownIssue ->
                val knownIssueListener = when (knownIssue) {
                    KnownIssueType.MOSHI -> MoshiIssue()
                    KnownIssueType.IRONSOURCE -> IronSourceIssue()
                }

                add(knownIssueListener)
            }
        }
    }

    private fun FinishEvent.isFailure() = result is FailureResult
}

/**
 * Method that is responsible to register the KnownIssuesBuildService and the events listener necessary to listen
 * to the result of the build so the BuildService knows if it had a known issue and when the build is finished,
 * be able to perform any action that it's required for the detected known issue.
 */
fun Project.registerKnownIssueBuildService(knownIssueType: KnownIssuesBuildService.KnownIssueType) {
    // The service is keyed by class name, so all projects share one service per build. Its
    // configure block runs only on the first registration, so each type is added to the
    // registration's parameters instead.
    val knownIssueBuildService = gradle.sharedServices.registerIfAbsent(
        /* name = */ KnownIssuesBuildService::class.java.name,
        /* implementationType = */ KnownIssuesBuildService::class.java
    ) { }
    (gradle.sharedServices.registrations.getByName(KnownIssuesBuildService::class.java.name).parameters as
        KnownIssuesBuildService.Params).registeredKnownIssues.add(knownIssueType)

    // If no registry is available, nothing is registered and onFinish never runs.
    objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
        .buildEventsListenerRegistry?.onTaskCompletion(knownIssueBuildService)
}
