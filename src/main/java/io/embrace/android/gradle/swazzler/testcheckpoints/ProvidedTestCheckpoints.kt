package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.provider.Provider

/**
 * A class to facilitate connecting a [Provider] of a [SwazzlerTestCheckPoints] with tasks.
 *
 * Every call is forwarded to the instance obtained via `.get()` on the [delegate].
 */
class ProvidedTestCheckpoints(
    val delegate: Provider<out SwazzlerTestCheckPoints>
) : SwazzlerTestCheckPoints {
    /**
     * The delegate is resolved on every call and not captured once, so the service is only
     * obtained when something is written.
     */
    override fun setProperty(key: String, value: String) {
        delegate.get().setProperty(key, value)
    }

    override fun addPropertyItem(key: String, value: String) {
        delegate.get().addPropertyItem(key, value)
    }
}
