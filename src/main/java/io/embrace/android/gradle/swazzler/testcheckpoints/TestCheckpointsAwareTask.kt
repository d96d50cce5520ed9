/*
 * Gives a task a testCheckpoints property, marked @Internal so it isn't one of the task's inputs.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that records its progress in the test checkpoints.
 */
interface TestCheckpointsAwareTask : Task {
    @get:Internal
    val testCheckpoints: Property<SwazzlerTestCheckPoints>
}
