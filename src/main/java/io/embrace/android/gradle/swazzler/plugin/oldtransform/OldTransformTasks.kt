/*
 * Sets up legacy swazzling for an app project in three parts: the SwazzleTransform registered on
 * the AppExtension, swazzling-rules registration on every application variant, and known-issue
 * build services for MOSHI and IRONSOURCE. A single SmartSwazzlingManager, rooted at the project's
 * .embrace folder, is shared by the transform and the rules registration.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlingRulesRegistration
import org.gradle.api.Project

/**
 * Registers the legacy swazzle transform, the swazzling rules tasks of each application variant,
 * and the detection of the known issues that the transform can run into.
 */
@Suppress("DEPRECATION")
fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config
) {
    val smartSwazzlingManager = SmartSwazzlingManager(project.layout.projectDirectory.dir(".embrace").asFile)
    // The boot classpath is passed as a lambda, so it is read when the transform runs rather than
    // now.
    androidExtension.registerTransform(
        SwazzleTransform({ androidExtension.bootClasspath }, swazzlerExtension, config, smartSwazzlingManager)
    )
    // all applies the registration to the variants that already exist and to those added later.
    androidExtension.applicationVariants.all(SwazzlingRulesRegistration(project, smartSwazzlingManager))
    project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.MOSHI)
    project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.IRONSOURCE)
}
