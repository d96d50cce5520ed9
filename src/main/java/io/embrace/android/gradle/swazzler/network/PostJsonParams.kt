/*
 * postJson sends this to the endpoint unchanged, as a JSON body.
 */
package io.embrace.android.gradle.swazzler.network

data class PostJsonParams(
    val endpoint: EmbraceEndpoint,
    val json: String
)
