/*
 * Produces each variant's VariantConfiguration lazily. buildProvider only records the project
 * folder, the variant and the upload switch as value-source parameters, and Gradle calls obtain
 * when the provider's value is needed. obtain picks the config file, parses it with Gson through
 * VariantConfigurationDeserializer, and checks the upload credentials.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.gson.GsonBuilder
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfigurationDeserializer
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

/**
 * Builds a variant's configuration through a Gradle [ValueSource], so the config files it reads are
 * inputs of the configuration cache.
 */
class VariantConfigurationBuilderForValueSource(
    private val projectDirectory: Directory,
    private val providerFactory: ProviderFactory,
    private val isUploadMappingFilesDisabled: Boolean
) : VariantConfigurationBuilder() {

    /**
     * Nothing is read here; each call returns a new provider bound to this variant's parameters.
     */
    override fun buildProvider(variant: AndroidCompactedVariantData): Provider<VariantConfiguration> =
        providerFactory.of(VariantConfigurationValueSource::class.java) {
            // The values are set through Gradle properties because the value source receives only
            // its parameters object, not this builder's fields.
            it.parameters.projectDirectory.set(projectDirectory)
            it.parameters.variant.set(variant)
            it.parameters.uploadMappingFilesDisabled.set(isUploadMappingFilesDisabled)
        }

    /**
     * Reads the build type's config file, else the main one; with neither, it has no value.
     */
    abstract class VariantConfigurationValueSource : ValueSource<VariantConfiguration, VariantConfigurationValueSource.Params> {
        interface Params : ValueSourceParameters {
            val projectDirectory: DirectoryProperty
            val variant: Property<AndroidCompactedVariantData>
            val uploadMappingFilesDisabled: Property<Boolean>
        }

        /**
         * Returning null leaves the provider without a value, so a later get() on it fails while
         * getOrNull() yields null.
         */
        override fun obtain(): VariantConfiguration? {
            val logger = Logger.newLogger(VariantConfigurationValueSource::class.java)
            val variant = parameters.variant.get()
            val projectDirectory = parameters.projectDirectory.get()
            // The build type's file wins; the default file is looked for only when the build type
            // has none.
            val file = VariantBuildTypeConfigurationFileFinder(variant, projectDirectory).find()
                ?: DefaultConfigurationFileFinder(projectDirectory).find()
            if (file == null) {
                logger.error("No $CONFIG_FILE_NAME found for variant=${variant.name}")
                return null
            }
            logger.debug("Reading ${file.path} for variant=${variant.name}")
            // Gson yields null for empty text; that case becomes a SwazzlerException rather than a
            // null configuration.
            val configuration = GsonBuilder()
                .registerTypeAdapter(
                    VariantConfiguration::class.java,
                    VariantConfigurationDeserializer(logger, variant.name, variant.versionName)
                )
                .create()
                .fromJson(file.readText(), VariantConfiguration::class.java)
                ?: throw SwazzlerException("The file ${file.path} is empty.")
            // Only the uploads need the app id and the API token.
            if (!parameters.uploadMappingFilesDisabled.get()) {
                // Null and blank fail alike. The app id is checked first, so when both are missing
                // the error names the app id.
                if (configuration.appId.isNullOrBlank()) {
                    throw SwazzlerException(PluginErrorMessages.getNotSetAppIdError())
                }
                if (configuration.apiToken.isNullOrBlank()) {
                    throw SwazzlerException(PluginErrorMessages.getNotSetApiTokenError())
                }
            }
            return configuration
        }
    }
}
