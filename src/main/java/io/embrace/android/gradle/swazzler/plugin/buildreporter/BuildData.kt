/*
 * Holds one build's metadata as a Gson-serializable record whose JSON keys are short codes. Almost
 * every field is nullable and defaults to null. The failure flag, start and end times, and the
 * exception and breadcrumb lists are mutable, so they can be filled in after construction. It also
 * looks up a variant's app id by name.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Equality and hashCode of this data class include the mutable var fields and lists, so they
 * change as those fields are updated.
 */
data class BuildData(
    @SerializedName("id")
    val metadataRequestId: String,
    @SerializedName("v")
    val variantMetadata: List<VariantData>? = null,
    @SerializedName("sv")
    val swazzlerVersion: String? = null,
    @SerializedName("gv")
    val gradleVersion: String? = null,
    @SerializedName("agpv")
    val agpVersion: String? = null,
    @SerializedName("bc")
    val isBuildCacheEnabled: Boolean? = null,
    @SerializedName("agpc")
    val isAgpCacheEnabled: Boolean? = null,
    @SerializedName("cc")
    val isConfigCacheEnabled: Boolean? = null,
    @SerializedName("ugc")
    val userGradleCommand: String? = null,
    @SerializedName("gpe")
    val isGradleParallelExecutionEnabled: Boolean? = null,
    @SerializedName("jvma")
    val jvmArgs: String? = null,
    @SerializedName("os")
    val operatingSystem: String? = null,
    @SerializedName("jre")
    val jreVersion: String? = null,
    @SerializedName("jdk")
    val jdkVersion: String? = null,
    @SerializedName("be")
    val buildEnvironment: String? = null,
    @SerializedName("di")
    val useNewDependencyInstaller: Boolean? = null,
    @SerializedName("asm")
    val useASM: Boolean? = null,
    @SerializedName("edm")
    val isEDMEnabled: Boolean? = null,
    @SerializedName("edml")
    val isEDMLocalFileDependenciesEnabled: Boolean? = null,
    @SerializedName("edmv")
    val edmVersion: String? = null,
    @SerializedName("cfr")
    val gradleConfigurationPhaseRan: Boolean = false,
    @SerializedName("bf")
    var buildFailed: Boolean = false,
    @SerializedName("bst")
    var buildStartedTime: Long? = null,
    @SerializedName("bet")
    var buildEndTime: Long? = null,
    @SerializedName("e")
    val generalExceptions: MutableList<String> = mutableListOf(),
    @SerializedName("b")
    val generalBreadcrumbs: MutableList<String> = mutableListOf(),
) : Serializable {
    /**
     * Gets the app id for a given variant name. Returns an empty string if not found.
     */
    fun getAppIdFor(variant: String): String {
        // The match ignores case, so "Release" finds "release". With duplicate names, the first
        // entry in list order wins. A null list gives null here.
        val data = variantMetadata?.firstOrNull { it.variantName.equals(variant, true) }
        // The result is empty both when the list is null and when no variant matches.
        return data?.appId ?: ""
    }
}
