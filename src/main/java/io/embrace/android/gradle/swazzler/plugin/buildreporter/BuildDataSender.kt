package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.PostJsonParams

/**
 * A class that sends build data to Embrace backend.
 */
class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson
) {
    /**
     * Sends the build data passed as parameter to Embrace backend.
     *
     * @param buildData the data we want to send.
     * @return whether the post request was successful or not.
     */
    fun sendBuildData(buildData: BuildData): Boolean {
        // The field names in the posted JSON follow the configuration of the injected Gson.
        val buildDataJson = gson.toJson(buildData)
        val result = networkService.postJson(PostJsonParams(endpoint = EmbraceEndpoint.BUILD_DATA, json = buildDataJson))
        // Failure and Error both give false, so callers cannot tell which kind of failure
        // happened.
        return when (result) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure, is HttpCallResult.Error -> false
        }
    }
}
