/*
 * @Internal keeps the reporter out of the task's inputs, so it never affects up-to-date checks.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that reports its exceptions and breadcrumbs to the [BuildReporter].
 */
interface BuildReporterAwareTask : Task {
    @get:Internal
    val buildReporter: Property<BuildReporter>
}
