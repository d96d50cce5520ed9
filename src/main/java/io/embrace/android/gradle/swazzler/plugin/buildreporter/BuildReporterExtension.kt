/*
 * Gradle extension exposing a ProvidedBuildReporter property created through the project's
 * ObjectFactory.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

internal open class BuildReporterExtension(objectFactory: ObjectFactory) {
    val buildReporter: Property<ProvidedBuildReporter> = objectFactory.property(ProvidedBuildReporter::class.java)
}
