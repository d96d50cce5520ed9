package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.UuidUtils
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Default implementation of @see[BuildIdProvider]
 */
internal open class DefaultBuildIdProvider : BuildIdProvider {

    private val logger = Logger.newLogger(DefaultBuildIdProvider::class.java)

    private val _buildIdsForVariants = ConcurrentHashMap<String, String>()

    override fun getBuildIdFor(variantName: String): String {
        // computeIfAbsent generates at most one id per variant, so repeated calls return the same
        // id and the log line appears only when the id is first created.
        return _buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }
    }

    override fun getAllBuildIds(): ConcurrentHashMap<String, String> {
        // Returns the backing map itself, so ids added later show up in it.
        return _buildIdsForVariants
    }
}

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
