/*
 * Lazily builds and hands out the plugin's shared dependencies: an OkHttp client with a 120-second
 * write timeout, a copy of it with a 3-second call timeout, network services pointed at the base
 * URL derived from Config, Gson, Config itself and a BuildDataSender. Constructor params are
 * stored in a map keyed by class name, and initializeConfig reads ConfigParams from it. Each value
 * is built once, on first access, and pulls in the values it depends on.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Default Implementation of the [DependencyInjectionProvider].
 * This is the standard app-level dependency injection provider for this plugin
 */
open class DefaultDependencyInjectionProvider(
    vararg params: DependencyInjectionParams,
) : DependencyInjectionProvider {
    private val logger: Logger<DefaultDependencyInjectionProvider> =
        Logger.newLogger(DefaultDependencyInjectionProvider::class.java)

    /*
     ********** Class Members **********
     */
    private val _okhttpClient by lazy { initializeOkHttpClient() }
    /**
     * Built with newBuilder on _okhttpClient, so it keeps that client's settings and adds a 3000
     * ms limit on the whole call; first use also creates _okhttpClient.
     */
    private val _okHttpClientQuickResponsive by lazy { initializeOkHttpClientQuickResponsive() }
    private val _buildDataSender by lazy { initializeBuildDataSender() }
    /**
     * Feeds only the BuildDataSender, pairing the short-timeout client with muteLogs set to true,
     * so a slow report call gives up after 3 seconds.
     */
    private val _networkServiceLogMuted: NetworkService by lazy { initializeNetworkService(_okHttpClientQuickResponsive, _config, true) }
    private val _networkService: NetworkService by lazy { initializeNetworkService(_okhttpClient, _config) }
    private val _gson by lazy { initializeGson() }
    private val _config by lazy { initializeConfig() }
    /**
     * Filled eagerly in the constructor, while the lazy members above read it only on first
     * access, so none of them may be touched during construction before this assignment.
     */
    private val _paramsMap = initializeParameters(*params)

    /*
     ********** Getters **********
     */
    override val okHttpClient: OkHttpClient
        get() = _okhttpClient
    override val networkService: NetworkService
        get() = _networkService
    override val config: Config
        get() = _config
    override val gson: Gson
        get() = _gson
    override val buildDataSender: BuildDataSender
        get() = _buildDataSender

    override fun tearDown() {
        // UNUSED
    }

    /*
     ********** Initialize dependencies **********
     */
    @VisibleForTesting
    protected open fun initializeOkHttpClient(): OkHttpClient =
        OkHttpClient().newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

    @VisibleForTesting
    protected fun initializeOkHttpClientQuickResponsive(): OkHttpClient =
        _okhttpClient.newBuilder()
            .callTimeout(Duration.ofMillis(3000))
            .build()

    private fun initializeGson(): Gson = Gson()

    @VisibleForTesting
    protected fun initializeConfig(): Config {
        logger.debug("Initializing Config")
        // Keys come from initializeParameters, so the lookup uses the same class-string form; with
        // no ConfigParams passed, a default Config is returned.
        val configParams = _paramsMap[ConfigParams::class.toString()]
            ?: return Config()

        logger.debug("Replacing host with:$configParams")
        return Config(
            symbolStoreHostUrlArg = (configParams as ConfigParams).symbolStoreHostUrl,
        )
    }

    @VisibleForTesting
    protected fun initializeBuildDataSender(): BuildDataSender =
        BuildDataSender(_networkServiceLogMuted, _gson)

    @VisibleForTesting
    protected fun initializeNetworkService(
        okHttpClient: OkHttpClient,
        configuration: Config,
        muteLogs: Boolean = false,
    ): OkHttpNetworkService =
        OkHttpNetworkService(
            okHttpClient,
            getBaseUrl(configuration.symbolStoreHostUrl),
            muteLogs = muteLogs,
        )

    /**
     * Keys each param by its class's string form, so if two params share a class the later one
     * replaces the earlier; passing two ConfigParams keeps only the second.
     */
    @VisibleForTesting
    protected fun initializeParameters(
        vararg params: DependencyInjectionParams,
    ): Map<String, DependencyInjectionParams> {
        val temporaryMap = mutableMapOf<String, DependencyInjectionParams>()
        for (param in params) {
            temporaryMap[param::class.toString()] = param
        }

        return temporaryMap
    }
}
