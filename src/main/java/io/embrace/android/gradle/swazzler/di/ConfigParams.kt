package io.embrace.android.gradle.swazzler.di

/**
 * Parameters used for setting the DependencyInjectionProvider up tasks
 *
 * @param symbolStoreHostUrl Specifies the host to use when contacting the symbol store APIs
 */
data class ConfigParams(
    val symbolStoreHostUrl: String? = null,
): DependencyInjectionParams
