@file:JvmName("KnownIssuesBuildServiceKt")

package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project

/**
 * Method that is responsible to register the KnownIssuesBuildService and the events listener necessary to listen
 * to the result of the build so the BuildService knows if it had a known issue and when the build is finished,
 * be able to perform any action that it's required for the detected known issue.
 */
fun Project.registerKnownIssueBuildService(knownIssueType: KnownIssuesBuildService.KnownIssueType) {
    // The service is keyed by class name, so all projects share one service per build. Its
    // configure block runs only on the first registration, so each type is added to the
    // registration's parameters instead.
    val knownIssueBuildService = gradle.sharedServices.registerIfAbsent(
        /* name = */ KnownIssuesBuildService::class.java.name,
        /* implementationType = */ KnownIssuesBuildService::class.java
    ) { }
    (gradle.sharedServices.registrations.getByName(KnownIssuesBuildService::class.java.name).parameters as
        KnownIssuesBuildService.Params).registeredKnownIssues.add(knownIssueType)

    // If no registry is available, nothing is registered and onFinish never runs.
    objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
        .buildEventsListenerRegistry?.onTaskCompletion(knownIssueBuildService)
}
