/*
 * Sets a variant's build ID from a shared BuildIdProvider, looked up by variant name. The base
 * class's execute creates the variant entry if it is missing, then calls setupVariant.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Transformer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

internal class BuildIdToEmbraceExtensionInternal(
    private val variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {
    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // named() cannot fail here, because execute in the base class has already created this
        // variant's entry if it was missing.
        extension.variants.named(variantName).configure {
            // The outer variantName, not the configured entry's name, selects which build ID
            // getBuildIdFor returns.
            it.buildId.set(
                GradleCompatibilityHelper.map(
                    buildIdProvider,
                    providerFactory,
                    Transformer { it.getBuildIdFor(variantName) },
                ),
            )
        }
    }
}
