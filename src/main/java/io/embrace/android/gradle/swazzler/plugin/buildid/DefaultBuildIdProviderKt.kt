@file:JvmName("DefaultBuildIdProviderKt")

package io.embrace.android.gradle.swazzler.plugin.buildid

import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Builds and registers the build service.
 *
 * If a service with the same name as the requested one has already been registered
 * it uses the already-instantiated instance.
 */
internal fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> =
    project.gradle.sharedServices.registerIfAbsent(
        BuildIdProviderBuildService::class.java.name,
        BuildIdProviderBuildService::class.java
    ) { } as Provider<BuildIdProvider>
