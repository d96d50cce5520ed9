/*
 * Exposes checkpoint recording as a Gradle shared build service. Each call is forwarded to a
 * delegate chosen from the service parameters: a file-writing recorder when checkpoints are
 * enabled, otherwise a no-op recorder. The service also implements the task completion listener
 * interface.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

abstract class TestCheckpointsBuildService : SwazzlerTestCheckPoints, BuildService<TestCheckpointsBuildService.Params>,
    OperationCompletionListener {

    interface Params : BuildServiceParameters {
        fun getRootProjectDir(): DirectoryProperty
        fun getIsTestCheckpointsEnabled(): Property<Boolean>
    }

    /**
     * The delegate is built on first use rather than at construction, so the parameters are read
     * only when the first checkpoint is recorded. That choice then holds for the rest of the
     * service's lifetime.
     */
    private val delegate: SwazzlerTestCheckPoints by lazy {
        if (parameters.getIsTestCheckpointsEnabled().get()) {
            initializeDefaultTestCheckpoints(parameters.getRootProjectDir().get())
        } else {
            initializeNoOpTestCheckpoints()
        }
    }

    override fun setProperty(key: String, value: String) {
        delegate.setProperty(key, value)
    }

    override fun addPropertyItem(key: String, value: String) {
        delegate.addPropertyItem(key, value)
    }

    override fun onFinish(event: FinishEvent?) {
    }

    /**
     * These factory methods are protected and open, so subclasses can return other recorders for
     * either case.
     */
    @VisibleForTesting
    protected open fun initializeDefaultTestCheckpoints(directory: Directory) =
        DefaultTestCheckpoints(directory)

    @VisibleForTesting
    protected open fun initializeNoOpTestCheckpoints() = NoOpTestCheckpoints()
}
