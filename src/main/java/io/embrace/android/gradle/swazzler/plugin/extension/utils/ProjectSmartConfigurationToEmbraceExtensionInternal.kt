/*
 * Resolves disableDependencyInjection for the internal extension, letting a project-derived smart
 * default turn injection off when the user has not done so. The decision is wrapped in
 * project.provider, so the user setting and SmartDefaultsProvider are read when the property is
 * queried, not when execute runs.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Action
import org.gradle.api.Project

internal class ProjectSmartConfigurationToEmbraceExtensionInternal(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
) : Action<EmbraceExtensionInternal> {
    private val logger = Logger.newLogger(ProjectSmartConfigurationToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableDependencyInjection.set(
            project.provider {
                // An explicit true from the user wins outright; only a false lets the smart
                // default decide, e.g. user false with smart default true gives true.
                if (!swazzlerExtension.disableDependencyInjection.get()) {
                    SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(project).also {
                        if (it) {
                            logger.debug("Smart default changed disableDependencyInjection to true")
                        } else {
                            logger.debug("disableDependencyInjection value is false")
                        }
                    }
                } else {
                    logger.debug("disableDependencyInjection value is true ")
                    true
                }
            },
        )
    }
}
