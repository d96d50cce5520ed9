/*
 * Builds the per-variant settings of an EmbraceExtensionInternal as lazy Gradle providers, so
 * nothing is computed until a property is read. The Unity symbols directory provider feeds the
 * project-type provider, and the ndkEnabled provider reads that project type back out of the
 * extension. Because of this, execute must set projectType before anything queries ndkEnabled. A
 * value the variant configuration gives for ndkEnabled takes priority over the smart default.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider

class VariantSmartConfigurationToEmbraceExtensionInternal(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
) : Action<EmbraceExtensionInternal> {
    private val logger = Logger.newLogger(VariantSmartConfigurationToEmbraceExtensionInternal::class.java)

    /**
     * Assigns providers rather than values, so the variant configuration and the Android extension
     * are only consulted when a consumer resolves these properties.
     */
    override fun execute(extension: EmbraceExtensionInternal) {
        val symbolsDir = project.provider {
            // there is no need to let Gradle know about the knowledge of how to get unitySymbolsDir, because
            // all properties that getSymbolsDir depends on are already config-cache aware. Meaning that if any
            // of the properties that this function uses changes, Gradle will invalidate config cache.
            val unityConfig = variantConfigurationProvider.orNull?.unityConfig

            // When this project has a parent, the parent's directory is passed as the first
            // location; a root project passes its own directory in both places.
            val realProject = project.parent ?: project
            UnitySymbolFilesManager.of().getSymbolsDir(
                realProject.layout.projectDirectory,
                project.layout.projectDirectory,
                variantInfo,
                unityConfig,
            )
        }

        // Wrapping the call in a provider keeps symbolsDir unresolved until the project type
        // itself is requested.
        val projectType = project.provider {
            ProjectTypeVerifier.getProjectType(symbolsDir, androidExtension, swazzlerExtension)
        }

        extension.projectType.set(projectType)
        extension.unitySymbolsDir.set(symbolsDir)

        extension.ndkEnabled.set(project.provider {
            // This falls to the smart default both when the configuration provider has no value
            // and when its ndkEnabled is null.
            if (variantConfigurationProvider.orNull?.ndkEnabled != null) {
                val customerNdkEnabled = variantConfigurationProvider.get().ndkEnabled
                logger.debug("Ndk enabled has been set by the customer. NdkEnabled=$customerNdkEnabled")
                customerNdkEnabled
            } else {
                logger.debug("Ndk enabled has not been set by the customer. We will automatically decide if ndk is enabled.")
                // This reads the provider set on extension.projectType above, so the project type
                // is worked out only when ndkEnabled is resolved.
                val projectType = extension.projectType.get()
                val smartNdkEnabled = SmartDefaultsProvider.getNdkEnabledSmartDefault(projectType)
                logger.debug("Automatic ndkEnabled=$smartNdkEnabled")
                smartNdkEnabled
            }
        })
    }
}
