/*
 * Picks a ProjectType from the Unity symbols folder and the android block's external native build
 * settings.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.io.File
import org.gradle.api.provider.Provider

object ProjectTypeVerifier {
    /**
     * UNITY when a Unity symbols folder was found, NATIVE when the app builds native code with
     * CMake or ndk-build, else OTHER.
     */
    @JvmStatic
    fun getProjectType(
        symbolsDir: Provider<out File?>,
        androidExtension: AppExtension,
        @Suppress("UNUSED_PARAMETER") swazzlerExtension: SwazzlerExtension
    ): ProjectType {
        // The Unity check comes first, so a Unity export that also builds native code counts as
        // UNITY; an absent provider value counts as no folder.
        if (symbolsDir.orNull?.isDirectory == true) {
            return ProjectType.UNITY
        }
        val nativeBuild = androidExtension.externalNativeBuild
        return if (nativeBuild.cmake.path != null || nativeBuild.ndkBuild.path != null) {
            ProjectType.NATIVE
        } else {
            ProjectType.OTHER
        }
    }
}
