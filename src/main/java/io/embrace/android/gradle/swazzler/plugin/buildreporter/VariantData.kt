/*
 * Per-variant build report that Gson writes under short JSON keys; the identifiers default to
 * null, and the exception list and task set are mutable.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VariantData(
    @SerializedName("vn")
    val variantName: String? = null,
    @SerializedName("aid")
    val appId: String? = null,
    @SerializedName("bid")
    val buildId: String? = null,
    @SerializedName("av")
    val appVersion: String? = null,
    @SerializedName("e")
    val exceptions: MutableList<String> = mutableListOf(),
    @SerializedName("t")
    val embraceTasks: MutableSet<TaskData> = mutableSetOf()
) : Serializable
