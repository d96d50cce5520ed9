/*
 * Covers BuildCheckpoints, which records task events, exceptions and breadcrumbs during a build
 * and later merges them into BuildData. The tests cover the disabled mode, how repeated events for
 * one task combine, and how collectBuildDynamicData matches recorded variants to the static
 * variant list. They also check that each checkpoint is mirrored to a writer when testing is
 * enabled.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.io.File
import java.io.FileWriter
import org.junit.Test

class BuildCheckpointsTest {
    /**
     * All other fields are fixed, including the single execution reason why; executed is the only
     * flag varied, and it is what isTaskExecuted reports back.
     */
    private fun metadata(task: String, variant: String, appId: String, executed: Boolean = true) =
        TaskMetadata(task, variant, appId, 1, 2, TaskMetadataResult(executed, true, null, listOf("why"), false))

    @Test
    fun `disabled checkpoints record nothing`() {
        val checkpoints = BuildCheckpoints(checkpointsDisabled = true)
        // Each recorder returns whether it kept the event, so false shows that the disabled
        // instance dropped it.
        assertFalse(checkpoints.onTaskEvent(metadata("ndkUploadTask", "release", "a")))
        assertFalse(checkpoints.onException(RuntimeException("x")))
        assertFalse(checkpoints.onBreadcrumb("b"))
        // Null, not false: with nothing recorded, the instance cannot say whether the task ran.
        assertNull(checkpoints.isTaskExecuted("release", "ndkUploadTask"))
        assertTrue(checkpoints.getExceptions().isEmpty())
    }

    @Test
    fun `task events and exceptions go to their variant, the first app id is kept, the latest event wins`() {
        val checkpoints = BuildCheckpoints()
        checkpoints.onTaskEvent(metadata("ndkUploadTask", "release", "first"))
        // A second event for the same task replaces the recorded executed flag, but its app id
        // does not replace the one already stored for the variant.
        checkpoints.onTaskEvent(metadata("ndkUploadTask", "release", "second", executed = false))
        // An exception tied to a variant stays with that variant, so getExceptions returns only
        // the one recorded with a null descriptor.
        checkpoints.onException(VariantDescriptor("release", "other"), RuntimeException("variant failure"))
        checkpoints.onException(null, RuntimeException("general failure"))

        assertEquals("first", checkpoints.getAppId("release"))
        assertEquals(false, checkpoints.isTaskExecuted("release", "ndkUploadTask"))
        assertEquals(true, checkpoints.isTaskRegistered("release", "ndkUploadTask"))
        assertEquals(listOf("why"), checkpoints.getExecutionReasons("release", "ndkUploadTask"))
        assertEquals(1, checkpoints.getExceptions().size)
        assertTrue(checkpoints.getExceptions().single().contains("general failure"))
    }

    @Test
    fun `dynamic data matches variants ignoring case and drops unknown ones`() {
        val checkpoints = BuildCheckpoints()
        // Variants are matched ignoring case, so Release joins the static release entry, while
        // Staging has no static entry and is dropped.
        checkpoints.onTaskEvent(metadata("injectEmbraceResources", "Release", "a"))
        checkpoints.onTaskEvent(metadata("injectEmbraceResources", "Staging", "a"))
        checkpoints.onException(VariantDescriptor("Release", "a"), RuntimeException("boom"))
        checkpoints.onBreadcrumb("crumb")
        // A single onTaskFailed call marks the whole build as failed.
        checkpoints.onTaskFailed()
        // These timestamps come back unchanged as buildStartedTime and buildEndTime.
        checkpoints.onFirstTaskStartedExecution(10)
        checkpoints.onBuildFinished(20)

        val data = checkpoints.collectBuildDynamicData(
            BuildData(metadataRequestId = "id", variantMetadata = listOf(VariantData(variantName = "release", appId = "a")))
        )
        val release = data.variantMetadata!!.single()
        assertEquals(listOf("injectEmbraceResources"), release.embraceTasks.map { it.taskName })
        assertTrue(release.exceptions.single().contains("boom"))
        assertEquals(listOf("crumb"), data.generalBreadcrumbs)
        assertTrue(data.buildFailed)
        assertEquals(10L, data.buildStartedTime)
        assertEquals(20L, data.buildEndTime)
    }

    @Test
    fun `with testing enabled every checkpoint reaches the writer`() {
        val file = File.createTempFile("checkpoints", ".txt").apply { deleteOnExit() }
        // With isTestingEnabled, each checkpoint is written as it happens, so the file holds the
        // breadcrumb without the writer being closed.
        val checkpoints = BuildCheckpoints(isTestingEnabled = true, writer = FileWriter(file))
        checkpoints.onTaskEvent(metadata("ndkUploadTask", "release", "a"))
        checkpoints.onBreadcrumb("second event")
        assertTrue(file.readText().contains("second event"))
    }
}
