/*
 * Forwards each BuildReporter call to the reporter held by a Gradle Provider, resolving it again
 * on every call. Both exception overloads first pass the provider through
 * GradleCompatibilityHelper.forUseAtConfigurationTime, while breadcrumbs and build data call get
 * on the provider directly.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.provider.Provider

internal class ProvidedBuildReporter(val delegate: Provider<out BuildReporter>) : BuildReporter {

    override fun onException(exception: Exception) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate)
            .get()
            .onException(exception)
    }

    override fun onException(variant: String?, exception: Exception) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate)
            .get()
            .onException(variant, exception)
    }

    override fun onBreadcrumb(breadcrumb: String) {
        delegate.get().onBreadcrumb(breadcrumb)
    }

    override fun reportBuildData(buildData: BuildData) {
        delegate.get().reportBuildData(buildData)
    }
}
