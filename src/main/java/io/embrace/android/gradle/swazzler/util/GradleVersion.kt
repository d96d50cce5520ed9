/*
 * Wraps Gradle's own version type so build logic can compare the running Gradle against fixed
 * release constants. Each nested constant wraps a version parsed from a string. CURRENT reads the
 * running version each time it is constructed. The companion helpers compare a fresh CURRENT
 * against a given constant.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * A wrapper for the [org.gradle.util.GradleVersion] class.
 */
internal open class GradleVersion(internal val version: org.gradle.util.GradleVersion) :
    Comparable<GradleVersion> {
    /**
     * Ordering is delegated to Gradle's version comparison, so a negative, zero or positive result
     * means this version is older than, equal to or newer than the other.
     */
    override operator fun compareTo(other: GradleVersion): Int {
        return version.compareTo(other.version)
    }

    /**
     * Returns the current Gradle version.
     *
     * [org.gradle.util.GradleVersion.current]
     */
    class CURRENT : GradleVersion(org.gradle.util.GradleVersion.current())

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_6_2 : GradleVersion(org.gradle.util.GradleVersion.version("6.2"))

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_6_5 : GradleVersion(org.gradle.util.GradleVersion.version("6.5"))

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_6_6 : GradleVersion(org.gradle.util.GradleVersion.version("6.6"))

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_7_0 : GradleVersion(org.gradle.util.GradleVersion.version("7.0"))

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_7_4 : GradleVersion(org.gradle.util.GradleVersion.version("7.4"))

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_7_6 : GradleVersion(org.gradle.util.GradleVersion.version("7.6"))

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_8_0 : GradleVersion(org.gradle.util.GradleVersion.version("8.0"))

    /**
     * [org.gradle.util.GradleVersion.version]
     */
    internal object GRADLE_8_4 : GradleVersion(org.gradle.util.GradleVersion.version("8.4"))

    /**
     * Each call builds a new CURRENT. For example, isAtLeast(GRADLE_7_4) is true on 7.4 or later,
     * and isBelow is its negation, so exactly one holds for any version.
     */
    companion object {
        @JvmStatic
        fun isAtLeast(version: GradleVersion): Boolean = CURRENT().compareTo(version) >= 0

        @JvmStatic
        fun isBelow(version: GradleVersion): Boolean = !isAtLeast(version)
    }
}
