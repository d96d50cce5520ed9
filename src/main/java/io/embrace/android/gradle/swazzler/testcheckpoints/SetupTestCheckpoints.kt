/*
 * Wires test checkpoint support into a project. It registers a shared build service that records
 * checkpoints and wraps the service's provider in a forwarding checkpoints object. That wrapper is
 * handed to each TestCheckpointsAwareTask and to a project extension, and invoke returns it. When
 * checkpoints are enabled, it also disables tasks whose names start with "lint".
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService

private const val EXTENSION_TEST_CHECKPOINTS = "testcheckpoints-extension"

/**
 * Configures a plugin to support writing test checkpoints.
 */
class SetupTestCheckpoints {
    operator fun invoke(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean,
    ): SwazzlerTestCheckPoints {
        val testCheckpoints = getTestCheckpoints(project, rootProjectDir, isTestCheckpointsEnabled)
        configureTestCheckpointsTasks(project, testCheckpoints, isTestCheckpointsEnabled)
        setTestCheckpointsExtension(project, testCheckpoints)
        return testCheckpoints
    }

    /**
     * Registers a [TestCheckpointsBuildService] and wraps its provider in a [ProvidedTestCheckpoints].
     */
    private fun getTestCheckpoints(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean,
    ): ProvidedTestCheckpoints = ProvidedTestCheckpoints(
        @Suppress("DEPRECATION")
        GradleCompatibilityHelper.forUseAtConfigurationTime(
            generateBuildServiceProvider(project, rootProjectDir, isTestCheckpointsEnabled)
        )
    )

    private fun generateBuildServiceProvider(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): Provider<TestCheckpointsBuildService> {
        // Registration is keyed by the service class name, so all projects in the build share one
        // instance. Gradle runs this parameter block only on the first registration, so later
        // calls with other values do not change the parameters.
        val serviceProvider = project.gradle.sharedServices.registerIfAbsent(
            TestCheckpointsBuildService::class.java.name,
            TestCheckpointsBuildService::class.java
        ) {
            it.parameters.getRootProjectDir().set(rootProjectDir)
            it.parameters.getIsTestCheckpointsEnabled().set(isTestCheckpointsEnabled)
        }

        val buildEventsListenerRegistry = project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry
        // When the registry is null, the service is not subscribed to task completion events.
        buildEventsListenerRegistry?.also {
            it.onTaskCompletion(serviceProvider)
        }

        return serviceProvider
    }

    private fun configureTestCheckpointsTasks(
        project: Project,
        testCheckpoints: ProvidedTestCheckpoints,
        isTestCheckpointsEnabled: Boolean,
    ) {
        project.tasks.withType(TestCheckpointsAwareTask::class.java).configureEach {
            @Suppress("UNCHECKED_CAST")
            it.usesService(testCheckpoints.delegate as Provider<out BuildService<*>>)
            it.testCheckpoints.set(testCheckpoints)
        }

        if (isTestCheckpointsEnabled) {
            project.logger.info("Disabling lint tasks for swazzler-tests")
            // Matching is by prefix, so tasks such as lint, lintDebug or lintAnalyzeDebug are all
            // disabled.
            project.tasks.configureEach {
                if (it.name.startsWith("lint")) {
                    it.enabled = false
                }
            }
        }
    }

    private fun setTestCheckpointsExtension(project: Project, testCheckpoints: ProvidedTestCheckpoints) {
        with(
            project.extensions.create(
                EXTENSION_TEST_CHECKPOINTS,
                TestCheckpointsExtension::class.java,
                project.objects
            )
        ) {
            this.testCheckpoints.set(testCheckpoints)
        }
    }
}
