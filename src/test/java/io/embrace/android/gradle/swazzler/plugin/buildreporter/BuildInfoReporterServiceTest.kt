/*
 * Feeds BuildInfoReporterService proxied task-finish events and captures the BuildData it reports
 * on close. Each proxy answers only the getters listed and returns null for anything else. The
 * test checks which task paths count as release tasks and in what form their names are stored.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.property
import io.embrace.android.gradle.swazzler.proxy
import org.gradle.tooling.events.OperationDescriptor
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskSuccessResult
import org.junit.Assert.assertEquals
import org.junit.Test

class BuildInfoReporterServiceTest {

    /**
     * Every event describes the same successful run with start time 1 and end time 2, not from
     * cache, not up to date and not incremental, with no reasons; only the task path differs.
     */
    private fun event(taskPath: String): TaskFinishEvent {
        val descriptor = proxy(OperationDescriptor::class.java) { if (it == "getName") taskPath else null }
        val result = proxy(TaskSuccessResult::class.java) { name ->
            when (name) {
                "getStartTime" -> 1L
                "getEndTime" -> 2L
                "isFromCache", "isUpToDate", "isIncremental" -> false
                "getExecutionReasons" -> listOf<String>()
                else -> null
            }
        }
        return proxy(TaskFinishEvent::class.java) { name ->
            when (name) {
                "getDescriptor" -> descriptor
                "getResult" -> result
                else -> null
            }
        }
    }

    @Test
    fun `reads the variant from the plugin's, the ASM and the legacy transform task names`() {
        val staticData = BuildData(
            metadataRequestId = "id",
            variantMetadata = listOf(VariantData(variantName = "release", appId = "app01"))
        )
        // Build data collection is enabled, testing mode is off, and the configuration phase is
        // marked as having run.
        val params = proxy(BuildInfoReporterService.Params::class.java) { name ->
            when (name) {
                "getBuildStaticData" -> property(staticData)
                "getIsCollectBuildDataDisabled", "getIsTesting" -> property(false)
                "getDidGradleConfigurationPhaseRan" -> property(true)
                else -> null
            }
        }
        var reported: BuildData? = null
        val service = object : BuildInfoReporterService() {
            override fun getParameters() = params

            // Captures the data instead of sending it, so the test can inspect what close
            // produced.
            override fun reportBuildData(buildData: BuildData) {
                reported = buildData
            }
        }
        // :compileJava is not a plugin task, so it must not appear under any variant.
        listOf(":ndkUploadTaskRelease", ":transformReleaseClassesWithAsm", ":transformClassesWithSwazzleForRelease", ":compileJava")
            .forEach { service.onFinish(event(it)) }
        // The report is produced on close, which is why reported is only read after this call.
        service.close()

        val release = reported!!.variantMetadata!!.single()
        // The plugin's own task becomes ndkUploadTask, without the colon or variant suffix, while
        // both transform tasks keep their full paths.
        assertEquals(
            setOf("ndkUploadTask", ":transformReleaseClassesWithAsm", ":transformClassesWithSwazzleForRelease"),
            release.embraceTasks.map { it.taskName }.toSet()
        )
        assertEquals(true, reported!!.gradleConfigurationPhaseRan)
    }
}
