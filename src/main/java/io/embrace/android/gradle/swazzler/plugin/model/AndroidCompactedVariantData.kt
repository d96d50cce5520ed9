/*
 * Flattens a variant from either AGP variant API into one serializable value: name, flavour, build
 * type, version name and debuggable flag.
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.api.variant.ApplicationVariant as NewApplicationVariant
import com.android.build.api.variant.Variant
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.component.ComponentCreationConfig
import java.io.Serializable

/**
 * What the plugin needs of a variant, the same for both of AGP's variant APIs.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String?,
    val buildTypeName: String?,
    val versionName: String?,
    val isBuildTypeDebuggable: Boolean
) : Serializable {
    companion object {
        /**
         * versionName comes from the first output only. It is null when the variant is not an
         * ApplicationVariant, has no output, or has no value set. Debuggable is read through the
         * cast to ComponentCreationConfig and falls back to false when that cast fails.
         */
        @JvmStatic
        fun from(variant: Variant) = AndroidCompactedVariantData(
            variant.name,
            variant.flavorName,
            variant.buildType,
            (variant as? NewApplicationVariant)?.outputs?.firstOrNull()?.versionName?.orNull,
            (variant as? ComponentCreationConfig)?.debuggable ?: false
        )

        /**
         * The legacy API gives every value directly from the variant and its build type, so none
         * of them falls back.
         */
        @JvmStatic
        fun from(variant: ApplicationVariant) = AndroidCompactedVariantData(
            variant.name,
            variant.flavorName,
            variant.buildType.name,
            variant.versionName,
            variant.buildType.isDebuggable
        )
    }
}
