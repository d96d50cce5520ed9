package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

/**
 * The [VariantConfigurationFileFinder] for the `buildType` configuration files.
 *
 * It expects the `buildType` configuration files to be housed at the `/src/BUILD_TYPE` location of a project's file system.
 *
 * @param variantInfo the model containing information about the variant
 */
class VariantBuildTypeConfigurationFileFinder(
    variantInfo: AndroidCompactedVariantData,
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * Fixed when the finder is constructed; for example, a build type named `release` gives the
     * single location `src/release`.
     */
    @VisibleForTesting
    override val fileLocations: Set<String> = setOf("src/${variantInfo.buildTypeName}")
}
