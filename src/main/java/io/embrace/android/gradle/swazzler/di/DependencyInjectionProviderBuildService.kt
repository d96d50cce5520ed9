package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * The [DependencyInjectionProviderBuildService] is a wrapper around the [DependencyInjectionProvider].
 *
 * This is used to ensure the lifecycle remains synced with the gradle build environment
 */
internal abstract class DependencyInjectionProviderBuildService :
    DependencyInjectionProvider,
    BuildService<DependencyInjectionProviderBuildService.Params>,
    AutoCloseable {

    /*
     ********** Class Members **********
     * This delegate provides the [DependencyInjectionProvider]'s implementation
     */
    private val delegate by lazy { initializeDelegateDependencyInjectionProvider() }

    /*
     ********** Getters **********
     */
    override val okHttpClient: OkHttpClient
        get() = delegate.okHttpClient
    override val networkService: NetworkService
        get() = delegate.networkService
    override val config: Config
        get() = delegate.config
    override val gson: Gson
        get() = delegate.gson
    override val buildDataSender: BuildDataSender
        get() = delegate.buildDataSender

    /*
     ********** Cleanup **********
     */
    override fun tearDown() {
        // Reading the lazy delegate here creates it if no getter has run yet.
        delegate.tearDown()
    }

    /**
     * Gradle calls close on an AutoCloseable build service when the service is discarded at the
     * end of the build. This routes that call to tearDown.
     */
    override fun close() {
        tearDown()
    }

    /**
     * Initialize the delegate that provides the dependency injection implementation
     *
     * @return a [DependencyInjectionProvider] that is the primary delegate for the build service
     */
    @VisibleForTesting
    protected open fun initializeDelegateDependencyInjectionProvider(): DefaultDependencyInjectionProvider {
        // When Gradle has no params set, the provider falls back to a default Config.
        return if (parameters.dependencyInjectionParams.isPresent) {
            DefaultDependencyInjectionProvider(
                *parameters.dependencyInjectionParams.get().toTypedArray(),
            )
        } else {
            DefaultDependencyInjectionProvider()
        }
    }

    /*
     ********** Parameters **********
     */
    internal interface Params : BuildServiceParameters {
        val dependencyInjectionParams: ListProperty<DependencyInjectionParams>
    }
}
