/*
 * Turns the build's Config into the array handed to the dependency injection build service,
 * holding one ConfigParams with the symbol store host URL.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.config.Config

fun buildDependencyInjectionParams(
    config: Config,
): Array<DependencyInjectionParams> =
    arrayOf(
        buildConfigParams(config),
    )

private fun buildConfigParams(config: Config): ConfigParams =
    ConfigParams(
        symbolStoreHostUrl = config.symbolStoreHostUrl,
    )
