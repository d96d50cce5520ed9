package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Implementation for an [Action] that listen to the build finishes and check if it had any known issue. In case
 * it has, the known issue will perform it's action.
 */
internal class KnownIssuesAction(vararg issuesListeners: KnownIssueListener) : Action<BuildResult> {
    private val logger = Logger.newLogger(KnownIssuesAction::class.java)
    /**
     * Kept as a set, so adding the same listener instance twice keeps one entry.
     */
    private val knownIssuesListeners = issuesListeners.toMutableSet()

    override fun execute(buildResult: BuildResult) {
        // Only the deepest cause's message is matched. A failure whose root cause has no message
        // is ignored.
        buildResult.failure?.findRootCause()?.let { rootCause ->
            for (knownIssue in knownIssuesListeners) {
                rootCause.message?.let { errorMessage ->
                    if (knownIssue.isKnownIssue(errorMessage)) {
                        logger.warn("Known issue=${knownIssue.name} has been detected")
                        // This is set before performAction so the thrown message can include it.
                        knownIssue.originalStacktrace = errorMessage
                        // The first matching issue that throws stops the loop.
                        knownIssue.performAction()
                    }
                }
            }
        }
    }

    fun addKnownIssueListener(knownIssueListener: KnownIssueListener) {
        knownIssuesListeners.add(knownIssueListener)
    }
}
