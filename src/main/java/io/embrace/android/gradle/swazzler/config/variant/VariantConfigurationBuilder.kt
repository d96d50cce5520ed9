/*
 * Turns variant data into a Provider of VariantConfiguration: subclasses create the provider in
 * buildProvider, and buildVariantConfiguration checks that it has a value before returning it, so
 * a caller gets either a present provider or a SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.config.variant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.provider.Provider

/**
 * A delegate class for building [VariantConfiguration] from Gradle configuration files.
 */
abstract class VariantConfigurationBuilder {
    private val logger = Logger.newLogger(VariantConfigurationBuilder::class.java)

    /**
     * Attempts to build a [VariantConfiguration] from Gradle files.
     *
     * @param variant information about the variant
     */
    fun buildVariantConfiguration(variant: AndroidCompactedVariantData): Provider<VariantConfiguration> {
        logger.debug("About to build VariantConfiguration")
        val variantConfiguration: Provider<VariantConfiguration> = buildProvider(variant)

        // isPresent queries the provider now, so a provider with no value stops here with a
        // SwazzlerException instead of failing later when its value is read.
        if (!variantConfiguration.isPresent) {
            val msg = "Unable to build VariantConfiguration for variant=${variant.name}"
            logger.error(msg)
            throw SwazzlerException(msg)
        }
        logger.debug("VariantConfiguration successfully built for variant=${variant.name}")

        return variantConfiguration
    }

    /**
     * Implementations may return an absent provider; buildVariantConfiguration turns that case
     * into the logged exception.
     */
    protected abstract fun buildProvider(variant: AndroidCompactedVariantData): Provider<VariantConfiguration>
}
