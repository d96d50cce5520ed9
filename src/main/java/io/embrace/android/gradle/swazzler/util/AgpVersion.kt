package io.embrace.android.gradle.swazzler.util

import com.android.builder.model.Version

/**
 * A class that holds a comparable version object parsed from the
 * ANDROID_GRADLE_PLUGIN_VERSION of the Android Gradle Plugin.
 *
 * This object can be used to handle version dependent methods and common backwards compatibility
 * in the plugin.
 */
@Suppress("MemberVisibilityCanBePrivate")
public open class AgpVersion internal constructor(public val version: VersionNumber) :
  Comparable<AgpVersion> {

  private val currentVersionString: String = retrieveVersionString()

  override fun compareTo(other: AgpVersion): Int {
    // Ordering uses only the parsed version, so two instances with equal versions compare as 0.
    return version.compareTo(other.version)
  }

  /**
   * Resolved once, on first access of CURRENT, and reused for every later comparison.
   */
  public object CURRENT : AgpVersion(VersionNumber.parse(retrieveVersionString()))

  public object AGP_8_0_0 : AgpVersion(VersionNumber.parse("8.0.0"))

  public object AGP_7_4_1 : AgpVersion(VersionNumber.parse("7.4.1"))

  public object AGP_7_2_0 : AgpVersion(VersionNumber.parse("7.2.0"))

  public object AGP_7_1_0 : AgpVersion(VersionNumber.parse("7.1.0"))

  public object AGP_7_0_0 : AgpVersion(VersionNumber.parse("7.0.0"))

  public object AGP_4_2_2 : AgpVersion(VersionNumber.parse("4.2.2"))

  public object AGP_4_2_0 : AgpVersion(VersionNumber.parse("4.2.0"))

  public object AGP_4_1_0 : AgpVersion(VersionNumber.parse("4.1.0"))

  public object AGP_4_0_0 : AgpVersion(VersionNumber.parse("4.0.0"))

  public object AGP_3_6_0 : AgpVersion(VersionNumber.parse("3.6.0"))

  public object AGP_3_5_0 : AgpVersion(VersionNumber.parse("3.5.0"))

  public object AGP_3_4_0 : AgpVersion(VersionNumber.parse("3.4.0"))

  public companion object {

    @JvmStatic
    public fun isAtLeast(version: AgpVersion): Boolean {
      return CURRENT >= version
    }

    @JvmStatic
    public fun isBelow(version: AgpVersion): Boolean {
      // Exact negation of isAtLeast, so a version equal to CURRENT is never "below".
      return !isAtLeast(version)
    }

    private fun retrieveVersionString(): String {
      return runCatching {
        // Read the field reflectively so a missing class, missing field or non-String value falls
        // through to the older API instead of failing.
        Class.forName("com.android.Version").getDeclaredField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as String
      }.getOrElse {
        // fall back to the older, deprecated API; empty when no version is available
        runCatching {
          Version.ANDROID_GRADLE_PLUGIN_VERSION
        }.getOrElse { "" }
      }
    }
  }
}
