/*
 * Gradle implements the abstract @Inject getter itself, so instances must come from Gradle's
 * object factory.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject
import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Hands out Gradle's [BuildEventsListenerRegistry], which only injection provides.
 */
abstract class BuildEventsListenerRegistryProvider {
    @get:Inject
    abstract val buildEventsListenerRegistry: BuildEventsListenerRegistry
}
