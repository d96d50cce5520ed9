/*
 * Holds one task's name, variant, app id, start and end times, and outcome.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

internal data class TaskMetadata(
    val taskName: String,
    val variant: String,
    val appId: String,
    val startTime: Long,
    val endTime: Long,
    val metadataResult: TaskMetadataResult
)
