/*
 * Checks each folder of fileLocations in the set's iteration order and returns the first one that
 * holds a regular file with the config file name. A folder "x" resolves to x/<config file name>
 * under the project directory; a directory with that name does not count.
 */
package io.embrace.android.gradle.swazzler.config.variant

import java.io.File
import org.gradle.api.file.Directory

const val CONFIG_FILE_NAME = "embrace-config.json"

/**
 * Finds a variant's config file in the folders named by [fileLocations], relative to the project.
 */
abstract class VariantConfigurationFileFinder(private val projectDirectory: Directory) {

    abstract val fileLocations: Set<String>

    /**
     * The first config file that exists, or null.
     */
    fun find(): File? = fileLocations
        .map { projectDirectory.file("$it/$CONFIG_FILE_NAME").asFile }
        .firstOrNull { it.isFile }
}
