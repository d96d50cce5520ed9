package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory

/**
 * The [VariantConfigurationFileFinder] for the default variant configuration files.
 *
 * It expects the default configuration files to be housed at the `/src/main` location of a project's file system.
 */
class DefaultConfigurationFileFinder(projectDirectory: Directory) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * Resolved against the project directory; this single entry means only the main source set is
     * searched.
     */
    @VisibleForTesting
    override val fileLocations: Set<String> = setOf("src/main")
}
