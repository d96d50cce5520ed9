/*
 * Forwards the user's disableComposeDependencyInjection setting from SwazzlerExtension unchanged
 * into the internal extension; unlike the smart configuration, no project-derived default is
 * consulted.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Action

internal class ProjectNotSmartConfigurationToEmbraceExtensionInternal(
    private val swazzlerExtension: SwazzlerExtension,
) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableComposeDependencyInjection.set(
            swazzlerExtension.disableComposeDependencyInjection,
        )
    }
}
