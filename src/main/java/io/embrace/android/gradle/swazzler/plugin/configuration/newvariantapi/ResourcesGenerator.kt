/*
 * Contract for tasks exposing an Embrace generated-resources output directory.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi

import org.gradle.api.file.DirectoryProperty

interface ResourcesGenerator {

    val generatedEmbraceResourcesDirectory: DirectoryProperty
}
