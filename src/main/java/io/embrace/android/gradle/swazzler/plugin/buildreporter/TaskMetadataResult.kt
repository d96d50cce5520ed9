/*
 * Turns a Gradle task finish event into a flat record of whether the task ran, succeeded or was
 * skipped, why it ran, and whether its output came from cache.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

internal data class TaskMetadataResult(
    val didExecute: Boolean,
    val finishedSuccessfully: Boolean,
    val skippedMessage: String? = null,
    val executionReasons: List<String> = listOf(),
    val isFromCache: Boolean?
) {
    companion object {
        fun build(event: FinishEvent): TaskMetadataResult {
            val result = event.result
            // A skipped task counts as successful, while an executed task counts only if its
            // result is also a success result.
            val finishedSuccessfully = result is TaskSkippedResult ||
                (result is TaskExecutionResult && result is TaskSuccessResult)
            val didExecute = result is TaskExecutionResult && result !is TaskSkippedResult
            val skippedMessage = if (result is TaskSkippedResult) result.skipMessage else null
            // Declared nullable so that a null reason list becomes an empty list below.
            val executionReasons: List<String>? =
                if (result is TaskExecutionResult) result.executionReasons else listOf()
            // Null whenever the result is not a success result.
            val isFromCache = if (result is TaskSuccessResult) result.isFromCache else null

            return TaskMetadataResult(
                didExecute,
                finishedSuccessfully,
                skippedMessage,
                executionReasons ?: listOf(),
                isFromCache
            )
        }
    }
}
