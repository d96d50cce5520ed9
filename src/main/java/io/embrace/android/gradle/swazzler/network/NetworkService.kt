/*
 * The two ways the plugin posts to the symbol store, each yielding an HttpCallResult.
 */
package io.embrace.android.gradle.swazzler.network

interface NetworkService {
    fun uploadFile(params: UploadFileParams): HttpCallResult

    fun postJson(params: PostJsonParams): HttpCallResult
}
