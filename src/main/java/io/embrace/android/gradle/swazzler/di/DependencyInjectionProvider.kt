/*
 * Exposes one HTTP client, network service, config, Gson instance and build-data sender, which
 * tasks reach through DependencyInjectionAware's property; tearDown is the one call besides these
 * getters.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient

/**
 * The app-level dependencies that the plugin's tasks share.
 */
interface DependencyInjectionProvider {
    val okHttpClient: OkHttpClient
    val networkService: NetworkService
    val config: Config
    val gson: Gson
    val buildDataSender: BuildDataSender

    fun tearDown()
}
