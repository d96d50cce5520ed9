/*
 * Records one task's timing and lifecycle flags for Gson serialization, with each property written
 * under the short key from the constants above. For example, taskName is written as "tn" and
 * isFromCache as "fc". Gson omits null fields by default, so an unset skippedMessage,
 * executionReasons or isFromCache leaves no key at all.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName

private const val SHORTENED_FIELD_TASK_NAME: String = "tn"
private const val SHORTENED_FIELD_START_TIME: String = "st"
private const val SHORTENED_FIELD_END_TIME: String = "et"
private const val SHORTENED_FIELD_REGISTERED: String = "re"
private const val SHORTENED_FIELD_CONFIGURED = "co"
private const val SHORTENED_FIELD_EXECUTED = "ex"
private const val SHORTENED_FIELD_FINISHED_SUCCESSFULLY = "fs"
private const val SHORTENED_FIELD_SKIPPED_MESSAGE = "sm"
private const val SHORTENED_FIELD_EXECUTION_REASONS = "er"
private const val SHORTENED_FIELD_FROM_CACHE = "fc"

/**
 * Only taskName is required. Times default to 0 and flags to false, so a record can start minimal
 * and be copied with more fields filled in.
 */
data class TaskData(
    @SerializedName(SHORTENED_FIELD_TASK_NAME)
    val taskName: String,
    @SerializedName(SHORTENED_FIELD_START_TIME)
    val startTime: Long = 0L,
    @SerializedName(SHORTENED_FIELD_END_TIME)
    val endTime: Long = 0L,
    @SerializedName(SHORTENED_FIELD_REGISTERED)
    val registered: Boolean = false,
    @SerializedName(SHORTENED_FIELD_CONFIGURED)
    val configured: Boolean = false,
    @SerializedName(SHORTENED_FIELD_EXECUTED)
    val executed: Boolean = false,
    @SerializedName(SHORTENED_FIELD_FINISHED_SUCCESSFULLY)
    val finishedSuccessfully: Boolean = false,
    @SerializedName(SHORTENED_FIELD_SKIPPED_MESSAGE)
    val skippedMessage: String? = null,
    @SerializedName(SHORTENED_FIELD_EXECUTION_REASONS)
    val executionReasons: List<String>? = null,
    @SerializedName(SHORTENED_FIELD_FROM_CACHE)
    val isFromCache: Boolean? = null
)
