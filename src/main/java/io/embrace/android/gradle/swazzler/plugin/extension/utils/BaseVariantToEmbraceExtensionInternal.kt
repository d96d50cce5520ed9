package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.model.ObjectFactory

internal abstract class BaseVariantToEmbraceExtensionInternal(
    private val variantName: String,
    private val objectFactory: ObjectFactory,
) : Action<EmbraceExtensionInternal> {
    private val logger = Logger.newLogger(BaseVariantToEmbraceExtensionInternal::class.java)

    /**
     * Final so every subclass runs the create-if-missing step before setupVariant. Subclasses call
     * variants.named(variantName), which throws UnknownDomainObjectException if the entry does not
     * exist.
     */
    final override fun execute(extension: EmbraceExtensionInternal) {
        // The variant extension may not exist yet for the variant being configured,
        // so it is looked up first and created when missing.
        try {
            extension.variants.named(variantName)
        } catch (e: UnknownDomainObjectException) {
            // If we reach here, it means that we are configuring a variant
            // that does not exist in the extension
            // So we create it
            logger.debug("Variant extension for variant=$variantName does not exist. Creating it")

            extension.variants.create(variantName).apply {
                // Only a newly created entry is initialized; an existing entry is left untouched.
                initialize(objectFactory)
            }
            logger.debug("Variant extension for variant=$variantName initialized")
        }

        logger.debug("Setting up extension.")

        setupVariant(extension)
    }

    /**
     * Called only after the variant entry is known to exist.
     */
    abstract fun setupVariant(extension: EmbraceExtensionInternal)
}
