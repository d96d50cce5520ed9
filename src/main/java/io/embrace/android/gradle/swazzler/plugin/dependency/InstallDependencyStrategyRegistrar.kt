/*
 * Declares the hook through which a module's install strategy adds a component metadata rule for a
 * given SDK version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Registers a component metadata rule that adds an SDK module, at [dependencyVersion], beside the
 * library it serves.
 */
internal interface InstallDependencyStrategyRegistrar {
    /**
     * The version is passed in, not read from BuildConfig, so each module can be pinned on its
     * own.
     */
    fun register(component: ComponentMetadataHandler, dependencyVersion: String)
}
