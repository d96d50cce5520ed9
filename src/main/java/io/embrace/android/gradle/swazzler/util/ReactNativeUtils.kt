package io.embrace.android.gradle.swazzler.util

import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.ProjectLayout

/**
 * Utility class for React Native
 */
internal object ReactNativeUtils {
    /**
     * Return true if we think the project is React Native.
     */
    fun isReactNative(projectLayout: ProjectLayout): Boolean {
        // Goes two directories above the project directory. For example, <root>/android/app
        // resolves to <root>.
        val rootFile = projectLayout.projectDirectory.asFile.parentFile.parentFile

        // Try to find react-native in node_modules
        var nodeModules = File(rootFile.path + "/node_modules")
        // Only checks that node_modules/react-native exists. It does not check whether it is a
        // directory.
        nodeModules = File(nodeModules.path + "/react-native")
        if (nodeModules.exists()) {
            return true
        }
        return false
    }

    /**
     * Return true if we think the project is React Native with a Variant that has the new Plugin configuration,
     * i.e. a plugin whose class is named ReactPlugin is applied.
     */
    fun isReactNativeWithNewVariant(project: Project): Boolean {
        // Any exception while iterating plugins is treated as "not React Native" rather than
        // failing the build.
        return try {
            var hasReactPlugin = false
            project.plugins.forEach {
                // Matches the simple class name only, so a ReactPlugin from any package counts.
                if (it.javaClass.simpleName == "ReactPlugin") {
                    hasReactPlugin = true
                }
            }
            hasReactPlugin
        } catch (e: Exception) {
            false
        }
    }
}
