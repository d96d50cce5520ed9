/*
 * Collects build telemetry as a Gradle build service and reports it when the build ends. Each
 * task-finish event records the time of the first finished event and whether any task failed.
 * Events whose task names match the transform patterns or the listed task names also produce a
 * TaskMetadata, which goes to the lazily created BuildCheckpoints. Exceptions and breadcrumbs from
 * BuildReporter callers go into the same checkpoints. On close, the service stamps the finish
 * time, merges the checkpoint data into the static build data and sends the result through the
 * injected buildDataSender.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * ASM transform names are matched as prefix + variant + postfix, so
 * "transformReleaseClassesWithAsm" yields the variant "Release".
 */
private const val TRANSFORM_ASM_PREFIX = "transform"
private const val TRANSFORM_ASM_POSTFIX = "ClassesWithAsm"
/**
 * For old transform names, the variant is whatever follows the last case-insensitive match, so
 * "transformClassesWithSwazzleForDebug" yields "Debug".
 */
private const val TRANSFORM_OLD_API_PREFIX = "transformClassesWithswazzleFor"

/**
 * This build service is responsible for collecting the build info and then reporting it.
 *
 * It listens for all executed tasks and collects the necessary data.
 * After the build has finished, the service will report all the collected data.
 */
@Suppress("UnstableApiUsage")
internal abstract class BuildInfoReporterService :
    BuildService<BuildInfoReporterService.Params>,
    AutoCloseable,
    OperationCompletionListener,
    BuildReporter {

    /**
     * Names are matched by substring containment in list order, and the first hit wins. The text
     * after the matched name becomes the variant.
     */
    @VisibleForTesting
    val embraceTasks = listOf(
        "injectEmbraceResources",
        "deobfuscationMappingCompressionTask",
        "deobfuscationMappingUploadTask",
        "cleanEmbraceProjectFor",
        "embraceRNSourcemapGeneratorFor",
        "ndkUploadTask",
        "cleanEmbraceSwazzlingRulesFor",
        "generateEmbraceSwazzlingRulesFor"
    )

    /**
     * Both are lazy, so parameters are read on first use rather than while Gradle constructs the
     * service. Tests can swap them through the open initializers.
     */
    private val buildCheckpoints: BuildCheckpoints by lazy { initializeBuildCheckpoints() }
    private val clock: Clock by lazy { initializeClock() }

    /**
     * The flag is sticky: once it is true, later events skip the check, so onTaskFailed fires at
     * most once per build.
     */
    @VisibleForTesting
    protected var hasAnyTaskFailed: Boolean = false

    /**
     * Stays null until the first finish event is handled. It is then set from the service clock,
     * not from the event's own timestamps.
     */
    @VisibleForTesting
    protected var firstTaskExecutionTime: Long? = null

    override fun close() {
        // Reporting is skipped only when collection is disabled and no exception was recorded.
        if (!shouldReportData()) {
            return
        }
        buildCheckpoints.onBuildFinished(clock.now())
        // Without static build data nothing is sent, although the finish time has already been
        // recorded.
        if (parameters.getBuildStaticData().isPresent) {
            buildCheckpoints.collectBuildDynamicData(parameters.getBuildStaticData().get().copy(gradleConfigurationPhaseRan = parameters.getDidGradleConfigurationPhaseRan().get()))
                .let { buildData ->
                    reportBuildData(buildData)
                }
        }
    }

    /**
     * When collection is disabled, task events are ignored entirely. Exceptions still reach the
     * checkpoints, and close uses them to decide whether to report.
     */
    override fun onFinish(event: FinishEvent?) {
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }

        // First-task time and failure are tracked for every finished task, while metadata exists
        // only for matching task names.
        event?.let {
            determineFirstTaskExecution(it)
            determineIfFailure(it)

            buildEmbraceTaskMetadata(it)
                ?.run { buildCheckpoints.onTaskEvent(this) }
        }
    }

    override fun configureTask(task: Task) {
    }

    override fun onException(exception: Exception) {
        buildCheckpoints.onException(exception)
    }

    override fun onException(variant: String?, exception: Exception) {
        // A null variant gives a null descriptor. Otherwise the app id is looked up in the static
        // build data, which must then be present.
        buildCheckpoints.onException(variant?.run { VariantDescriptor(this, parameters.getBuildStaticData().get().getAppIdFor(this)) }, exception)
    }

    override fun onBreadcrumb(breadcrumb: String) {
        buildCheckpoints.onBreadcrumb(breadcrumb)
    }

    private fun shouldReportData() =
        !parameters.getIsCollectBuildDataDisabled().get() || buildCheckpoints.getExceptions().isNotEmpty()

    /**
     * The ASM pattern is checked first, then the old transform pattern, then the listed names. The
     * first non-null result is used.
     */
    private fun buildEmbraceTaskMetadata(event: FinishEvent) = handleAsmTransformTask(event) ?: handleOldTransformTask(event) ?: handleNonTransformEmbraceTask(event)

    private fun handleNonTransformEmbraceTask(event: FinishEvent) =
        embraceTasks
            .firstOrNull { taskDescriptor -> event.descriptor.name.contains(taskDescriptor) }
            ?.let { taskDescriptor ->
                val variant = event.descriptor.name.substringAfter(taskDescriptor)
                // The matched list entry is stored as the task name, whereas the transform
                // handlers store the full task name.
                TaskMetadata(
                    taskDescriptor, variant, parameters.getBuildStaticData().get().getAppIdFor(variant), event.result.startTime,
                    event.result.endTime, TaskMetadataResult.build(event)
                )
            }

    private fun handleOldTransformTask(event: FinishEvent) =
        if (isOldTransformTask(event)) {
            val variant = event.descriptor.name.substring(
                event.descriptor.name.lastIndexOf(TRANSFORM_OLD_API_PREFIX, ignoreCase = true) + TRANSFORM_OLD_API_PREFIX.length
            )
            TaskMetadata(
                event.descriptor.name, variant, parameters.getBuildStaticData().get().getAppIdFor(variant), event.result.startTime,
                event.result.endTime, TaskMetadataResult.build(event)
            )
        } else {
            null
        }

    private fun handleAsmTransformTask(event: FinishEvent) =
        if (isAsmTransformTask(event)) {
            val variant = event.descriptor.name.substring(
                event.descriptor.name.lastIndexOf(TRANSFORM_ASM_PREFIX) + TRANSFORM_ASM_PREFIX.length,
                event.descriptor.name.lastIndexOf(TRANSFORM_ASM_POSTFIX)
            )
            TaskMetadata(
                event.descriptor.name, variant, parameters.getBuildStaticData().get().getAppIdFor(variant), event.result.startTime,
                event.result.endTime, TaskMetadataResult.build(event)
            )
        } else {
            null
        }

    private fun isOldTransformTask(event: FinishEvent): Boolean {
        return event.descriptor.name.contains(TRANSFORM_OLD_API_PREFIX, ignoreCase = true)
    }

    private fun isAsmTransformTask(event: FinishEvent): Boolean {
        return with(event.descriptor.name) {
            // Matching ignores case: the prefix can appear anywhere, but the postfix must end the
            // name.
            contains(TRANSFORM_ASM_PREFIX, ignoreCase = true) && endsWith(TRANSFORM_ASM_POSTFIX, ignoreCase = true)
        }
    }

    protected open fun initializeBuildCheckpoints(): BuildCheckpoints =
        BuildCheckpoints(checkpointsDisabled = parameters.getIsCollectBuildDataDisabled().get(), isTestingEnabled = parameters.getIsTesting().get())

    protected open fun initializeClock(): Clock =
        SystemClock()

    /**
     * The sender comes from the dependency injection build service supplied in the parameters.
     */
    override fun reportBuildData(buildData: BuildData) {
        parameters.getDependencyInjectionProvider()
            .get()
            .buildDataSender
            .sendBuildData(buildData = buildData)
    }

    private fun determineIfFailure(event: FinishEvent) {
        if (!hasAnyTaskFailed) {
            hasAnyTaskFailed = event.result.run {
                // anything that was neither skipped nor successfully executed counts as a failure
                if (this !is TaskSkippedResult && (this !is TaskExecutionResult || this !is TaskSuccessResult)) {
                    buildCheckpoints.onTaskFailed()
                    true
                } else {
                    false
                }
            }
        }
    }

    private fun determineFirstTaskExecution(event: FinishEvent) {
        if (firstTaskExecutionTime == null) {
            firstTaskExecutionTime = clock.now()
            buildCheckpoints.onFirstTaskStartedExecution(firstTaskExecutionTime!!)
        }
    }

    /**
     * Values are set when the service is registered. Every accessor here is read with get(), so
     * each property needs a value.
     */
    interface Params : BuildServiceParameters {
        fun getBuildStaticData(): Property<BuildData>

        fun getIsCollectBuildDataDisabled(): Property<Boolean>
        fun getIsTesting(): Property<Boolean>

        fun getDependencyInjectionProvider(): Property<DependencyInjectionProviderBuildService>

        fun getDidGradleConfigurationPhaseRan(): Property<Boolean>
    }
}
