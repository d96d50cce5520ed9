package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService

class SetupDependencyInjectionProvider(
    private val logger: Logger<SetupDependencyInjectionProvider> =
        Logger.newLogger(SetupDependencyInjectionProvider::class.java),
) {
    /**
     * Creates a [DependencyInjectionProvider] [BuildService] to provider app level dependency
     * injection that will be used by all [DependencyInjectionAware] tasks
     *
     * @param project  will use project to initialize dependencies
     * @param config that is used by all subsequent dependencies
     *
     * @return provides the [Provider] containing the [DependencyInjectionProvider]
     */
    operator fun invoke(
        project: Project,
        config: Config,
    ): Provider<out DependencyInjectionProvider> {
        logger.debug("Creating dependency injection provider that will be used for all tasks")
        val dependencyInjectionParams: Array<DependencyInjectionParams> = buildDependencyInjectionParams(config)
        val dependencyInjectionProviderBuildServiceProvider: Provider<DependencyInjectionProviderBuildService> =
            generateDependencyInjectionProviderBuildService(project, *dependencyInjectionParams)

        configureDependencyInjectionProviderTasks(project, dependencyInjectionProviderBuildServiceProvider)
        // The caller gets the same provider that was wired into every DependencyInjectionAware
        // task.
        return dependencyInjectionProviderBuildServiceProvider
    }

    private fun configureDependencyInjectionProviderTasks(
        project: Project,
        dependencyInjectionProviderBuildServiceProvider: Provider<out DependencyInjectionProvider>,
    ) {
        // configureEach runs lazily for every matching task, including tasks registered after this
        // call.
        project.tasks.withType(DependencyInjectionAware::class.java).configureEach {
            logger.debug("Successfully created dependency injection provider")

            // Register the dependencyInjectionProvider with the task
            @Suppress("UNCHECKED_CAST")
            it.usesService(dependencyInjectionProviderBuildServiceProvider as Provider<out BuildService<*>>)

            // Configure the dependencyInjectionProvider
            configureDependencyInjectionProviderTask(it, dependencyInjectionProviderBuildServiceProvider)

            logger.debug("Dependency injection provider successfully configured")
        }
    }

    /**
     * Configures the dependencyInjectionProvider
     * - Connects the provider to the task via the [DependencyInjectionAware] property
     * - Forces the DependencyInjectionProvider to be read only and not be changed.
     *
     * @param dependencyInjectionAwareTask provides the [DependencyInjectionAware] task that the data is going to
     * @param dependencyInjectionProviderBuildServiceProvider provides the [DependencyInjectionProvider]
     */
    private fun configureDependencyInjectionProviderTask(
        dependencyInjectionAwareTask: DependencyInjectionAware,
        dependencyInjectionProviderBuildServiceProvider: Provider<out DependencyInjectionProvider>,
    ) {
        logger.debug("Configuring dependency injection provider for task=${dependencyInjectionAwareTask.name}")
        val depInjectionProperty = dependencyInjectionAwareTask.dependencyInjectionProvider
        depInjectionProperty.set(dependencyInjectionProviderBuildServiceProvider)
        // The value is fixed on first read. disallowChanges then makes any later set on the
        // property fail.
        depInjectionProperty.finalizeValueOnRead()
        depInjectionProperty.disallowChanges()
    }

    private fun generateDependencyInjectionProviderBuildService(
        project: Project,
        vararg dependencyInjectionParams: DependencyInjectionParams
    ): Provider<DependencyInjectionProviderBuildService> {
        // The service is keyed by class name, so there is one instance per build. If it is already
        // registered, this configure action is skipped and the params from the first registration
        // stay in use.
        return project.gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java,
        ) {
            it.parameters { params ->
                params.dependencyInjectionParams.set(dependencyInjectionParams.asIterable())
            }
        }
    }
}
