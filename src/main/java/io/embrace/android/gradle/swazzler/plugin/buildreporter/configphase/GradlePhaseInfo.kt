/*
 * DefaultGradlePhaseInfo keeps one flag that starts false and only ever turns true; @Volatile
 * makes a write from one thread visible to a read on another.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

/**
 * Tells whether this build ran Gradle's configuration phase (it does not when the configuration
 * cache is reused).
 */
interface GradlePhaseInfo {
    fun onConfigurationPhaseRan()

    fun didConfigurationPhaseRan(): Boolean
}

class DefaultGradlePhaseInfo : GradlePhaseInfo {
    @Volatile
    private var configurationPhaseRan = false

    override fun onConfigurationPhaseRan() {
        configurationPhaseRan = true
    }

    override fun didConfigurationPhaseRan(): Boolean = configurationPhaseRan
}
