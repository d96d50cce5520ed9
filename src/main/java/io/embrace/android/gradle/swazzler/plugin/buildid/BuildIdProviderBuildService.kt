package io.embrace.android.gradle.swazzler.plugin.buildid

import com.google.common.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * A wrapper class around @see[BuildIdProvider] that shares
 * [BuildService] to provide access to the build ids.
 */
internal abstract class BuildIdProviderBuildService : BuildIdProvider, BuildService<BuildServiceParameters.None>, AutoCloseable {

    /**
     * Created on first use by either getter, so both share one delegate and one map of ids.
     */
    private var delegate: DefaultBuildIdProvider? = null

    @Synchronized
    override fun getBuildIdFor(variantName: String): String {
        return when (delegate != null) {
            true -> delegate!!.getBuildIdFor(variantName)
            false -> {
                // Goes through the overridable factory so that tests can supply their own
                // provider.
                delegate = initializeDelegateBuildIdProvider()
                delegate!!.getBuildIdFor(variantName)
            }
        }
    }

    /**
     * With the default delegate this is its live map, not a copy.
     */
    @Synchronized
    override fun getAllBuildIds(): ConcurrentHashMap<String, String> {
        return when (delegate != null) {
            true -> delegate!!.getAllBuildIds()
            false -> {
                delegate = initializeDelegateBuildIdProvider()
                delegate!!.getAllBuildIds()
            }
        }
    }

    /**
     * No tear-down is required for this service.
     */
    override fun close() {
    }

    /**
     * Used for testing to mock out the downstream provider.
     */
    @VisibleForTesting
    protected open fun initializeDelegateBuildIdProvider(): DefaultBuildIdProvider =
        DefaultBuildIdProvider()
}
