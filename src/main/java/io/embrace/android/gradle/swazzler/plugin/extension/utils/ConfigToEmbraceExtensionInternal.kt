/*
 * Copies the symbol store host URL from the loaded Config into the internal extension, with no
 * per-variant handling.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action

internal class ConfigToEmbraceExtensionInternal(
    private val config: Config,
) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.symbolStoreHostUrl.set(config.symbolStoreHostUrl)
    }
}
