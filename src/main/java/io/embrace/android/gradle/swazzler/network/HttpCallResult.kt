/*
 * GradleUploadTask logs a Failure's code and message, and passes an Error's exception to the build
 * reporter.
 */
package io.embrace.android.gradle.swazzler.network

/**
 * The outcome of a call: a 2xx answer, another answer, or no answer at all.
 */
sealed class HttpCallResult {
    data class Success(val body: String?) : HttpCallResult()

    data class Failure(val code: Int, val errorMessage: String?) : HttpCallResult()

    data class Error(val exception: Exception) : HttpCallResult()
}
