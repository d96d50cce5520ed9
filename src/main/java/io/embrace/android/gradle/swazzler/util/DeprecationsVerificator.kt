/*
 * Stops the build with a SwazzlerException whenever a legacy swazzler-config.json exists under the
 * given directory's src/main.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

import org.gradle.api.file.Directory

internal object DeprecationsVerificator {

  fun verifySwazzlerJsonConfiguration(projectDirectory: Directory) {
    val swazzlerJsonConfig = projectDirectory.dir("src/main/swazzler-config.json")
    // Only existence is checked, so an empty or invalid file still fails.
    if (swazzlerJsonConfig.asFile.exists()) {
      throw SwazzlerException(
        "Configuring Swazzler through swazzler-config.json is not supported anymore. " +
            "Use swazzlerExtension in build.gradle instead. Please contact support for more details."
      )
    }
  }
}
