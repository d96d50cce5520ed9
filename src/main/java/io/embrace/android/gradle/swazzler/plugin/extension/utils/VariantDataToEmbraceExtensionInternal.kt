/*
 * Copies a variant's Android build data (flavor, build type, version name, debuggable flag) into
 * its extension entry. It also assigns two generated-resource directories under the build
 * directory.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider

/**
 * Root, relative to the build directory, for per-variant generated resources.
 */
private const val GENERATED_RESOURCE_PATH = "generated/embrace/res"

internal class VariantDataToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantData: AndroidCompactedVariantData,
    private val buildDir: Provider<Directory>,
    objectFactory: ObjectFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {
    override fun setupVariant(extension: EmbraceExtensionInternal) {
        extension.variants.named(variantName).configure {
            it.flavorName.set(variantData.flavorName)
            it.buildTypeName.set(variantData.buildTypeName)
            it.versionName.set(variantData.versionName)
            it.isBuildTypeDebuggable.set(variantData.isBuildTypeDebuggable)
            // Derived from buildDir via map using variantData.name rather than variantName, e.g.
            // "freeDebug" gives generated/embrace/res/freeDebug/resource_injection.
            it.embraceGeneratedResourcesForResourceInjectionPath.set(
                buildDir.map { buildDirectory ->
                    buildDirectory.dir("$GENERATED_RESOURCE_PATH/${variantData.name}/resource_injection")
                },
            )

            // Same layout with an ndk leaf, so each variant keeps separate resource_injection and
            // ndk folders.
            it.embraceGeneratedResourcesForNdkPath.set(
                buildDir.map { buildDirectory ->
                    buildDirectory.dir("$GENERATED_RESOURCE_PATH/${variantData.name}/ndk")
                },
            )
        }
    }
}
