/*
 * Receives build exceptions, breadcrumbs and final build data; configureTask defaults to doing
 * nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

interface BuildReporter {
    fun configureTask(task: Task) {
    }

    fun onException(exception: Exception)
    fun onException(variant: String?, exception: Exception)

    fun onBreadcrumb(breadcrumb: String)

    fun reportBuildData(buildData: BuildData)
}
