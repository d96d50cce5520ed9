/*
 * Works out default plugin settings from the project and its tooling. The
 * disabled-dependency-injection default follows whether Unity's external dependency manager is
 * enabled. NDK support is on by default for Unity or native projects. Encoding of extracted file
 * names is on by default below AGP 4.2.2.
 */
package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Project

object SmartDefaultsProvider {
  @JvmStatic
  fun getDisabledDependencyInjectionSmartDefault(project: Project) =
      project.isUnityExternalDependencyManagerEnabled()

  @JvmStatic fun getNdkEnabledSmartDefault(projectType: ProjectType) = projectType.isNdkProject()

  @JvmStatic
  fun getEncodeExtractedFileNamesSmartDefault() = AgpVersion.isBelow(AgpVersion.AGP_4_2_2)

  /**
   * Any other project type gives false.
   */
  private fun ProjectType.isNdkProject(): Boolean =
      this == ProjectType.UNITY || this == ProjectType.NATIVE
}
