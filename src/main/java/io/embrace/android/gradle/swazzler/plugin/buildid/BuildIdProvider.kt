package io.embrace.android.gradle.swazzler.plugin.buildid

/**
 * Handles creating and retaining a list of build-ids to variant mappings.
 */
public interface BuildIdProvider {

    /**
     * Storage of build ids for a particular variant name.
     *
     * @param variantName the name of the variant.
     * @return the build id for the given [variantName], generated if none is stored yet.
     */
    public fun getBuildIdFor(variantName: String): String

    /**
     * Ensures that a build id exists for the given [variantName].
     */
    public fun addBuildIdFor(variantName: String) {
        // The returned id is discarded; the call is made only so that an id is generated and
        // stored for this variant.
        getBuildIdFor(variantName)
    }

    /**
     * Get a map of variant names to build ids.
     */
    public fun getAllBuildIds(): Map<String, String>
}
