/*
 * Picks which TasksConfigurator the plugin uses: one built on the Android Gradle Plugin's new
 * variant API, or one built on the old API. Both get the same five constructor inputs unchanged.
 * For React Native projects the choice follows ReactNativeUtils.isReactNativeWithNewVariant. For
 * other projects it depends only on whether the AGP version is at least AGP_7_4_1.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.NewVariantApiTasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.configuration.oldvariantapi.OldVariantApiTasksConfigurator
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.ReactNativeUtils
import org.gradle.api.Project
import org.gradle.api.file.ProjectLayout
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

class TasksConfiguratorFactory(
    private val project: Project,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) {

    private val logger = Logger.newLogger(TasksConfiguratorFactory::class.java)

    /**
     * Builds a new configurator on every call and caches nothing. Callers must still call its
     * methods, such as configureTasks, for anything to be registered.
     */
    fun buildTaskConfigurator(): TasksConfigurator {
        return if (hasNewVariant(project.layout)) {
            logger.info("Using new variant api")
            NewVariantApiTasksConfigurator(
                project,
                buildIdProvider,
                variantConfigurationBuilder,
                config,
                variantConfigurationsListProperty
            )
        } else {
            logger.info("Using old variant api since it doesn't exist or it's unstable")
            OldVariantApiTasksConfigurator(
                project,
                buildIdProvider,
                variantConfigurationBuilder,
                config,
                variantConfigurationsListProperty
            )
        }
    }

    private fun hasNewVariant(projectLayout: ProjectLayout): Boolean {
        // The React Native check comes first, so a React Native project never reaches the AGP
        // version test.
        return if (ReactNativeUtils.isReactNative(projectLayout)) {
            ReactNativeUtils.isReactNativeWithNewVariant(project)
        } else {
            // A version below 7.4.1 falls back to the old variant API configurator.
            AgpVersion.isAtLeast(AgpVersion.AGP_7_4_1)
        }
    }
}
