/*
 * Pairs a variant name with its app id, both non-null.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

internal data class VariantDescriptor(
    val variantName: String,
    val appId: String
)
