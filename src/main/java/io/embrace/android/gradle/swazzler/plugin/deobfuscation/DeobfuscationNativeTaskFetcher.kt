/*
 * Looks up the first of R8's and DexGuard's task names for a variant that the project actually
 * has, and returns null when none exists.
 */
package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Finds the task that obfuscates a variant: R8's, else DexGuard's.
 */
class DeobfuscationNativeTaskFetcher(private val project: Project) {

    fun fetchNativeTask(variant: AndroidCompactedVariantData): TaskProvider<Task>? {
        // For variant "release" this gives "Release", so the names tried, in order, are
        // minifyReleaseWithR8, dexguardApkRelease and dexguardAabRelease. When several exist, R8's
        // wins.
        val variantName = variant.name.capitalize()
        return listOf("minify${variantName}WithR8", "dexguardApk$variantName", "dexguardAab$variantName")
            .firstNotNullOfOrNull { project.tryGetTaskProvider(it) }
    }
}
