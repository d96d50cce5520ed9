/*
 * Registers GradlePhaseInfoBuildService under its class name and subscribes it to task completion
 * events. It returns the service provider so callers can record or query whether the configuration
 * phase ran.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.Provider

object SetupGradlePhaseInfo {

    fun build(project: Project): Provider<out GradlePhaseInfo> {
        return generateBuildServiceProvider(project)
    }


    private fun generateBuildServiceProvider(project: Project): Provider<GradlePhaseInfoBuildService> {
        // registerIfAbsent hands back the service already registered under that name, so every
        // project calling build shares one instance.
        val serviceProvider = project.gradle.sharedServices.registerIfAbsent(
            GradlePhaseInfoBuildService::class.java.name,
            GradlePhaseInfoBuildService::class.java
        ) {}

        val buildEventsListenerRegistry = project.objects
            .newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry

        buildEventsListenerRegistry.onTaskCompletion(serviceProvider)

        return serviceProvider
    }
}
