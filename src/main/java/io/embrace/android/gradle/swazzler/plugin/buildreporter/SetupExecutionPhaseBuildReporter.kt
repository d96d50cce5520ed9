/*
 * Registers a shared Gradle build service that gathers and reports build data, and hands it to the
 * project behind a ProvidedBuildReporter wrapper. invoke first collects static build data, then
 * registers or reuses BuildInfoReporterService with its parameters. If a listener registry is
 * available, it subscribes the service to task completion events. It then gives the same wrapper
 * to every BuildReporterAwareTask and to a "build-reporter" extension. Gradle creates the service
 * only when the provider is first queried, so the wrapper resolves it lazily.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceSpec

private const val EXTENSION_BUILD_REPORTER = "build-reporter"

internal class SetupExecutionPhaseBuildReporter {
    /**
     * Returns the same wrapper that tasks and the extension receive, so every consumer reports
     * through one service instance.
     */
    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): ProvidedBuildReporter {
        val buildReporterProvider = project.getBuildReporterProvider(
            dependencyInjectionProvider,
            systemWrapper,
            variantConfigurations,
            buildIdProvider,
            gradlePhaseInfo,
        )

        project.configureBuildReporterTasks(buildReporterProvider)

        project.setBuildReporterExtension(buildReporterProvider)

        return buildReporterProvider
    }

    /**
     * Configure a new ProvidedBuildReporter that wraps around the returned Provider<BuildInfoReporterService>
     */
    private fun Project.getBuildReporterProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): ProvidedBuildReporter {
        // Static data is produced as a Provider, so its values are read when the service
        // parameters are resolved, not here.
        val staticData = BuildStaticDataCollector.collect(
            this,
            providers,
            systemWrapper,
            variantConfigurations,
            buildIdProvider
        )

        return ProvidedBuildReporter(
            generateBuildServiceProvider(
                dependencyInjectionProvider, staticData, gradlePhaseInfo
            )
        )
    }

    private fun Project.generateBuildServiceProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        staticData: Provider<BuildData>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): Provider<BuildInfoReporterService> {
        // The service is keyed by class name, so every project in a build that reaches this point
        // shares one service. The configuration block runs only for the first registration, and
        // parameters passed by later projects are ignored.
        val serviceProvider = gradle.sharedServices.registerIfAbsent(
            BuildInfoReporterService::class.java.name,
            BuildInfoReporterService::class.java,
        ) { serviceSpec: BuildServiceSpec<BuildInfoReporterService.Params> ->
            serviceSpec.parameters { params: BuildInfoReporterService.Params ->
                params.getIsCollectBuildDataDisabled()
                    .set(this@generateBuildServiceProvider.isCollectBuildDataDisabled())
                params.getIsTesting().set(this@generateBuildServiceProvider.isTestCheckpointsEnabled())
                params.getBuildStaticData().set(staticData)
                // The cast relies on the injected provider actually yielding a
                // DependencyInjectionProviderBuildService, since the parameter type is narrower
                // than the argument type.
                @Suppress("UNCHECKED_CAST")
                params.getDependencyInjectionProvider().set(
                    dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>
                )
                // The flag is mapped lazily from gradlePhaseInfo, so it is computed only when the
                // parameter is read.
                params.getDidGradleConfigurationPhaseRan().set(
                    gradlePhaseInfo.map(
                        // kept as an anonymous object so the configuration cache can restore it
                        object : Transformer<Boolean, GradlePhaseInfo> {
                            override fun transform(phaseInfo: GradlePhaseInfo): Boolean {
                                return phaseInfo.didConfigurationPhaseRan()
                            }
                        }
                    )
                )
            }
        }

        // The registry may be null, in which case the service receives no task completion events
        // but can still be called through the wrapper.
        objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry
            ?.let {
                // let the build service be notified of every task completion
                it.onTaskCompletion(serviceProvider)
            }

        return serviceProvider
    }

    private fun Project.configureBuildReporterTasks(buildReporter: ProvidedBuildReporter) {
        // configureEach applies to matching tasks registered now or later. usesService declares
        // the dependency so Gradle knows these tasks use the build service, and the cast is needed
        // because delegate is typed as a Provider of BuildReporter.
        tasks.withType(BuildReporterAwareTask::class.java).configureEach { reporterAwareTask ->
            @Suppress("UNCHECKED_CAST")
            reporterAwareTask.usesService(buildReporter.delegate as Provider<out BuildService<*>>)
            reporterAwareTask.buildReporter.set(buildReporter)
        }
    }

    private fun Project.setBuildReporterExtension(buildReporter: ProvidedBuildReporter) {
        // ExtensionContainer.create throws if an extension with this name already exists, so
        // invoke can run at most once per project.
        extensions.create(
            EXTENSION_BUILD_REPORTER, BuildReporterExtension::class.java, objects
        ).apply {
            this.buildReporter.set(buildReporter)
        }
    }
}
