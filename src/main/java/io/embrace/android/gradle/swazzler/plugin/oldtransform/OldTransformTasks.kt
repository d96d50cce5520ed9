package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

/**
 * Registers the legacy swazzle transform, its rules tasks and the known-issue detection.
 */
fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config
) {
    throw SwazzlerException(
        "Not done yet: Instrument through the legacy Transform API: the swazzle transform, its rules tasks and " +
            "known-issue detection"
    )
}
