/*
 * Holds a Gson-parsed NDK upload handshake reply, mapping each "archs" key to a list of strings.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Symbols is null when the JSON has no "archs" field.
 */
data class NdkUploadHandshakeResponse(
    @SerializedName("archs")
    val symbols: Map<String, List<String>>?
) : Serializable
