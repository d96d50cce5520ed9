/*
 * Maps a per-variant VariantConfiguration provider onto the extension. The API token goes on the
 * top-level extension, while app ID, SDK config and Unity config go on this variant's entry, which
 * the base class creates if missing.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

internal class VariantConfigurationToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {
    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // apiToken is a single top-level property, so each variant's action replaces the value,
        // and the last one to run sets it for the whole extension.
        extension.apiToken.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.apiToken },
        )
        extension.variants.named(variantName).configure {
            it.appId.set(GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.appId })
            it.sdkConfig.set(GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.sdkConfig })
            it.unityConfig.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.unityConfig },
            )
        }
    }
}
