/*
 * Collects build checkpoints in memory (task results per variant, general and per-variant
 * exception stack traces, breadcrumbs, build timing and failure flags) and later merges them into
 * a BuildData report. Task events and exceptions land in a private Checkpoints tree: Checkpoints
 * holds VariantCheckpoint entries, and each of those holds TaskCheckpoint entries, created on
 * first use. Event methods that return Boolean do nothing and return false when checkpoints are
 * disabled; otherwise they record the event and, only in testing mode with a writer, serialise the
 * whole tree to JSON with Gson. collectBuildDynamicData should run after the events it needs to
 * report, because it copies whatever has been recorded so far.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import java.util.Collections

/**
 * Responsible for collecting metadata related to the build process (task metadata, build success information, exceptions, etc.)
 * and transferring it into [BuildData]
 */
@Suppress("TooManyFunctions")
internal class BuildCheckpoints(
    private val checkpointsDisabled: Boolean = false,
    private val isTestingEnabled: Boolean = false,
    private val writer: FileWriter? = null
) {

    /**
     * Single mutable state shared by every recording method, by the JSON output and by
     * collectBuildDynamicData.
     */
    private var checkpoints: Checkpoints = Checkpoints()
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Returns false only when checkpoints are disabled; otherwise the task's state is updated or
     * created under its variant.
     */
    fun onTaskEvent(taskMetadata: TaskMetadata): Boolean {
        if (checkpointsDisabled) {
            return false
        }

        checkpoints.addTaskEvent(taskMetadata)
        safelyWriteToDisk()
        return true
    }

    /**
     * Copies build-level flags and times, general exceptions and breadcrumbs into buildData, then
     * attaches each variant's exceptions and tasks to the variantMetadata entry whose name matches
     * ignoring case. A variant checkpoint with no matching entry, or any checkpoint when
     * variantMetadata is null, is dropped from the report. The buildData passed in is changed in
     * place and also returned.
     */
    fun collectBuildDynamicData(buildData: BuildData): BuildData {
        with(buildData) {
            buildFailed = checkpoints.buildFailed
            buildStartedTime = checkpoints.buildStartedTime
            buildEndTime = checkpoints.buildEndTime
            generalExceptions.addAll(getExceptions())
            generalBreadcrumbs.addAll(getBreadcrumbs())
            checkpoints.variantsCheckpoints.forEach { item ->
                variantMetadata?.find { it.variantName.equals(item.variantName, ignoreCase = true) }
                    ?.also { variant ->
                        variant.exceptions.addAll(item.exceptions)
                        // Each TaskCheckpoint is converted field by field into a TaskData.
                        // executionReasons is passed on as the same list reference, not a copy.
                        variant.embraceTasks.addAll(
                            item.embraceTasks.map {
                                TaskData(
                                    taskName = it.taskName,
                                    startTime = it.startTime,
                                    endTime = it.endTime,
                                    registered = it.registered,
                                    configured = it.configured,
                                    executed = it.executed,
                                    finishedSuccessfully = it.finishedSuccessfully,
                                    skippedMessage = it.skippedMessage,
                                    executionReasons = it.executionReasons,
                                    isFromCache = it.isFromCache
                                )
                            }
                        )
                    }
            }
            return this
        }
    }

    /**
     * Records the exception's full stack trace text at build level, not tied to any variant.
     */
    fun onException(exception: Exception): Boolean {
        if (checkpointsDisabled) {
            return false
        }

        checkpoints.addException(exception)
        safelyWriteToDisk()
        return true
    }

    fun onException(variantDescriptor: VariantDescriptor?, exception: Exception): Boolean {
        if (checkpointsDisabled) {
            return false
        }

        // A null descriptor falls back to the build-level overload, which already runs its own
        // disk write; the write below then runs a second time.
        if (variantDescriptor == null) {
            onException(exception)
        } else {
            checkpoints.addException(variantDescriptor, exception)
        }
        safelyWriteToDisk()
        return true
    }

    /**
     * Unlike the event methods, this setter and the three after it ignore checkpointsDisabled and
     * trigger no disk write.
     */
    fun onTaskFailed() {
        checkpoints.buildFailed = true
    }

    fun onFirstTaskStartedExecution(timestamp: Long) {
        checkpoints.buildStartedTime = timestamp
    }

    fun onMetadataRequestId(id: String) {
        checkpoints.metadataRequestId = id
    }

    fun onBuildFinished(timestamp: Long) {
        checkpoints.buildEndTime = timestamp
    }

    /**
     * Breadcrumbs are kept in arrival order and duplicates are not merged.
     */
    fun onBreadcrumb(warning: String): Boolean {
        if (checkpointsDisabled) {
            return false
        }

        checkpoints.addBreadcrumb(warning)
        safelyWriteToDisk()
        return true
    }

    /**
     * Gson is created on first use, so a build that never serialises never constructs it.
     */
    fun toJson(): String = gson.toJson(checkpoints)

    /**
     * Matches the variant name exactly, case included, unlike the case-insensitive match in
     * collectBuildDynamicData.
     */
    private fun findTaskCheckpoint(variantName: String, taskName: String): TaskCheckpoint? =
        checkpoints.getVariantCheckpoint(variantName)?.getTaskCheckpoint(taskName)

    @VisibleForTesting
    fun getAppId(variantName: String): String? = checkpoints.getVariantCheckpoint(variantName)?.appId

    @VisibleForTesting
    fun isTaskRegistered(variantName: String, taskName: String): Boolean? =
        findTaskCheckpoint(variantName, taskName)?.registered

    @VisibleForTesting
    fun isTaskConfigured(variantName: String, taskName: String): Boolean? =
        findTaskCheckpoint(variantName, taskName)?.configured

    @VisibleForTesting
    fun isTaskExecuted(variantName: String, taskName: String): Boolean? =
        findTaskCheckpoint(variantName, taskName)?.executed

    @VisibleForTesting
    fun getTaskStartTime(variantName: String, taskName: String): Long? =
        findTaskCheckpoint(variantName, taskName)?.startTime

    @VisibleForTesting
    fun getTaskEndTime(variantName: String, taskName: String): Long? =
        findTaskCheckpoint(variantName, taskName)?.endTime

    @VisibleForTesting
    fun didTaskFinishedSuccessfully(variantName: String, taskName: String): Boolean? =
        findTaskCheckpoint(variantName, taskName)?.finishedSuccessfully

    @VisibleForTesting
    fun getSkippedMessage(variantName: String, taskName: String): String? =
        findTaskCheckpoint(variantName, taskName)?.skippedMessage

    @VisibleForTesting
    fun getExecutionReasons(variantName: String, taskName: String): MutableList<String>? =
        findTaskCheckpoint(variantName, taskName)?.executionReasons

    @VisibleForTesting
    fun isTaskFromCache(variantName: String, taskName: String): Boolean? =
        findTaskCheckpoint(variantName, taskName)?.isFromCache

    @VisibleForTesting
    fun didBuildFinishedSuccessfully() = !checkpoints.buildFailed

    @VisibleForTesting
    fun getFirstTaskStartedExecutionTime() = checkpoints.buildStartedTime

    @VisibleForTesting
    fun getMetadataRequestId() = checkpoints.metadataRequestId

    /**
     * Read-only view over the live list, so exceptions recorded later still show up through an
     * earlier returned list.
     */
    fun getExceptions(): List<String> = Collections.unmodifiableList(checkpoints.exceptions)

    fun getBreadcrumbs(): List<String> = Collections.unmodifiableList(checkpoints.breadcrumbs)

    /**
     * Runs only in testing mode with a non-null writer. Each call writes the complete current JSON
     * to the same writer and flushes it. An IOException is reported to stderr and does not stop
     * the build event.
     */
    private fun safelyWriteToDisk() {
        if (!isTestingEnabled) return

        try {
            writer?.run {
                write(toJson())
                flush()
            }
        } catch (e: IOException) {
            System.err.println("Exception for file: checkpoints.txt")
            e.printStackTrace()
        }
    }

    /**
     * Root of the serialised tree; the class and its nested types implement Serializable.
     */
    private data class Checkpoints(
        val variantsCheckpoints: MutableList<VariantCheckpoint> = mutableListOf(),
        val exceptions: MutableList<String> = mutableListOf(),
        val breadcrumbs: MutableList<String> = mutableListOf(),

        var buildFailed: Boolean = false,
        var buildStartedTime: Long? = null,
        var buildEndTime: Long? = null,
        var metadataRequestId: String? = null
    ) : Serializable {

        /**
         * When the variant is already known, its stored appId is kept and the appId in
         * taskMetadata is ignored. Any event marks the task as both registered and configured, and
         * overwrites its earlier timing and result fields.
         */
        fun addTaskEvent(taskMetadata: TaskMetadata) {
            with(
                getVariantCheckpoint(taskMetadata.variant)
                    ?: createVariantCheckpoint(taskMetadata.variant, taskMetadata.appId)
            ) {
                val taskCheckpoint = getTaskCheckpoint(taskMetadata.taskName)
                taskCheckpoint.startTime = taskMetadata.startTime
                taskCheckpoint.endTime = taskMetadata.endTime
                taskCheckpoint.executed = taskMetadata.metadataResult.didExecute
                taskCheckpoint.finishedSuccessfully = taskMetadata.metadataResult.finishedSuccessfully
                taskCheckpoint.isFromCache = taskMetadata.metadataResult.isFromCache
                // Copied into a new mutable list, so later changes to the metadata's list do not
                // reach the checkpoint.
                taskCheckpoint.executionReasons = taskMetadata.metadataResult.executionReasons.toMutableList()
                taskCheckpoint.skippedMessage = taskMetadata.metadataResult.skippedMessage
                taskCheckpoint.registered = true
                taskCheckpoint.configured = true
            }
        }

        fun addException(exception: Exception) {
            exceptions.add(exception.buildFullStacktrace())
        }

        /**
         * Creates the variant checkpoint if it is missing, so an exception can be the first thing
         * recorded for a variant.
         */
        fun addException(variantDescriptor: VariantDescriptor, exception: Exception) {
            with(
                getVariantCheckpoint(variantDescriptor.variantName)
                    ?: createVariantCheckpoint(variantDescriptor.variantName, variantDescriptor.appId)
            ) {
                this.exceptions.add(exception.buildFullStacktrace())
            }
        }

        /**
         * printStackTrace writes the exception, its stack frames and any causes into the
         * StringWriter, and the collected text becomes the stored string.
         */
        private fun Exception.buildFullStacktrace(): String {
            StringWriter().also { sw ->
                this.printStackTrace(PrintWriter(sw))
                return sw.toString()
            }
        }

        fun addBreadcrumb(breadcrumbMessage: String) {
            breadcrumbs.add(breadcrumbMessage)
        }

        fun createVariantCheckpoint(variantName: String, appId: String): VariantCheckpoint {
            val variantCheckpoint = VariantCheckpoint(variantName, appId)
            variantsCheckpoints.add(variantCheckpoint)
            return variantCheckpoint
        }

        /**
         * Exact, case-sensitive name match by linear scan; returns null when the variant has not
         * been seen.
         */
        @VisibleForTesting
        fun getVariantCheckpoint(variantName: String) = variantsCheckpoints.find {
            it.variantName == variantName
        }
    }

    private data class VariantCheckpoint(
        val variantName: String,
        val appId: String,
        val exceptions: MutableList<String> = mutableListOf(),
        val embraceTasks: MutableSet<TaskCheckpoint> = mutableSetOf()
    ) : Serializable {

        /**
         * Get-or-create: a missing task is added with default values (times 0, flags false,
         * isFromCache null) before it is returned, so lookup never yields null.
         */
        fun getTaskCheckpoint(taskName: String): TaskCheckpoint =
            embraceTasks.find {
                it.taskName == taskName
            } ?: TaskCheckpoint(taskName).also {
                embraceTasks.add(it)
            }
    }

    /**
     * startTime and endTime stay 0 until a task event sets them.
     */
    private data class TaskCheckpoint(
        val taskName: String,
        var startTime: Long = 0,
        var endTime: Long = 0,
        var registered: Boolean = false,
        var configured: Boolean = false,
        var executed: Boolean = false,
        var finishedSuccessfully: Boolean = false,
        var skippedMessage: String? = null,
        var executionReasons: MutableList<String>? = null,
        var isFromCache: Boolean? = null
    ) : Serializable
}
