/*
 * Sends both kinds of request through one private post method. That method builds the URL, runs
 * the call synchronously, and turns the response or an IOException into an HttpCallResult.
 * uploadFile then replaces the message of a 401 or 403 with the plugin's own error text. muteLogs
 * silences all of this class's logs.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
private val MEDIA_TYPE_BINARY = "application/octet-stream".toMediaType()

/**
 * Talks to the symbol store at [baseUrl] through OkHttp.
 */
class OkHttpNetworkService(
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean = false
) : NetworkService {
    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    /**
     * A multipart POST of the file with the app id, API token, build id and file name. A 401 or 403
     * answer is the server refusing the token or the app id.
     */
    override fun uploadFile(params: UploadFileParams): HttpCallResult {
        // The file part reuses the file name and is sent as raw bytes; the file is read when the
        // call runs, not here.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("app_id", params.appId)
            .addFormDataPart("api_token", params.apiToken)
            .addFormDataPart("build_id", params.buildId)
            .addFormDataPart("file_name", params.filename)
            .addFormDataPart("file", params.filename, params.file.asRequestBody(MEDIA_TYPE_BINARY))
            .build()
        // Only a Failure is rewritten; Success and Error pass through unchanged.
        return when (val result = post(params.endpoint, body)) {
            is HttpCallResult.Failure -> when (result.code) {
                401 -> result.copy(errorMessage = PluginErrorMessages.getInvalidApiTokenError(params.appId, params.apiToken))
                403 -> result.copy(errorMessage = PluginErrorMessages.getInvalidAppIdError(params.appId))
                else -> result
            }
            else -> result
        }
    }

    override fun postJson(params: PostJsonParams): HttpCallResult =
        post(params.endpoint, params.json.toRequestBody(MEDIA_TYPE_JSON))

    private fun post(endpoint: EmbraceEndpoint, body: RequestBody): HttpCallResult {
        // For example, base "B/" and path "/v2/store/ndk" give "B/v2/store/ndk", with no double
        // slash from the base side.
        val url = baseUrl.trimEnd('/') + endpoint.path
        log("POST $url")
        return try {
            // use closes the response. The body is read before the status test so both branches
            // can use it.
            okHttpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                val responseBody = response.body?.string()
                if (response.isSuccessful) {
                    log("POST $url answered ${response.code}")
                    HttpCallResult.Success(responseBody)
                } else {
                    log("POST $url failed with ${response.code}: $responseBody")
                    // A blank or missing body falls back to the HTTP reason phrase. For example, a
                    // 500 with an empty body keeps the server's reason text, if it sent one.
                    HttpCallResult.Failure(response.code, responseBody?.ifBlank { null } ?: response.message)
                }
            }
        } catch (e: IOException) {
            log("POST $url failed: $e")
            HttpCallResult.Error(e)
        }
    }

    private fun log(msg: String) {
        if (!muteLogs) {
            logger.info(msg)
        }
    }
}
