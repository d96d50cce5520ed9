/*
 * Describes the SDK artefacts the plugin can add as dependencies, all in one group, each rendering
 * itself as group:artefact:version notation. Also holds a pattern that matches the OkHttp 3
 * versions below 3.13: "3.12.1" and "3.1" match, while "3.13.0" does not.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import java.util.regex.Pattern
import wellenia.BuildConfig

private const val EMBRACE_GROUP = "io.embrace"

/**
 * The OkHttp versions that the OkHttp module does not support: the 3.x releases before 3.13.
 */
internal val OKHTTP3_VERSION_UNSUPPORTED: Pattern = Pattern.compile("^3\\.([0-9]|1[0-2])(\\..*)?$")

/**
 * An SDK artefact the plugin adds to the app.
 */
internal sealed class EmbraceDependencyMetadata(val group: String, val artefact: String, val version: String) {
    /**
     * group:artefact:version, as a dependency notation.
     */
    fun gradleShortNomenclature() = "$group:$artefact:$version"

    // Only Core has a default version: the plugin's own BuildConfig.VERSION, so it matches the
    // plugin unless another is given. The modules always take their version from the caller.
    class Core(version: String = BuildConfig.VERSION) : EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-sdk", version)

    class Fcm(version: String) : EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-fcm", version)

    class OkHttp(version: String) : EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-okhttp3", version)

    class JetpackCompose(version: String) : EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-compose", version)
}
