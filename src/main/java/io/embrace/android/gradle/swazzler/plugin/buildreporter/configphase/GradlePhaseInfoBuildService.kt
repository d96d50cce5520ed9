/*
 * Exposes a GradlePhaseInfo through a Gradle shared build service, so one build-scoped instance
 * holds the flag for whether the configuration phase ran. Both phase calls forward to a delegate,
 * and task completion events it receives as a listener are ignored.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/*
Build service that exposes a GradlePhaseInfo backed by a delegate.
 */
abstract class GradlePhaseInfoBuildService : BuildService<BuildServiceParameters.None>, OperationCompletionListener,
    GradlePhaseInfo {

    /**
     * Filled by initializeDelegate while the base class is being constructed, so an overriding
     * subclass cannot rely on its own fields there.
     */
    private val delegate: GradlePhaseInfo = initializeDelegate()

    @VisibleForTesting
    protected open fun initializeDelegate(): GradlePhaseInfo {
        return DefaultGradlePhaseInfo()
    }

    override fun onFinish(event: FinishEvent?) {
        // task completion events are ignored
    }

    override fun onConfigurationPhaseRan() {
        delegate.onConfigurationPhaseRan()
    }

    override fun didConfigurationPhaseRan(): Boolean {
        return delegate.didConfigurationPhaseRan()
    }
}
