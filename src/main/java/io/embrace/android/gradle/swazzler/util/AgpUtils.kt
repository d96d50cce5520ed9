package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.dsl.DefaultConfig
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

private const val MIN_SDK_WITHOUT_DESUGARING = 24

object AgpUtils {
    /**
     * The `minSdk` of the DSL, or null when unset.
     */
    @JvmStatic
    fun getMinSdk(defaultConfig: DefaultConfig): Int? = defaultConfig.minSdk

    /**
     * The API level of the older `minSdkVersion`, or null when unset.
     */
    @JvmStatic
    fun getMinSdkVersion(defaultConfig: DefaultConfig): Int? = defaultConfig.minSdkVersion?.apiLevel

    /**
     * True below MIN_SDK_WITHOUT_DESUGARING: minSdk 21 gives true, 24 gives false.
     */
    @JvmStatic
    fun isDesugaringRequired(minSdk: Int): Boolean = minSdk < MIN_SDK_WITHOUT_DESUGARING

    /**
     * Reads the coreLibraryDesugaringEnabled flag of the android block's compileOptions.
     */
    @JvmStatic
    fun isDesugaringEnabled(androidExtension: AppExtension): Boolean =
        androidExtension.compileOptions.isCoreLibraryDesugaringEnabled

    /**
     * Whether the obfuscation task is DexGuard's rather than R8's.
     */
    @JvmStatic
    fun isDexguard(task: TaskProvider<Task>): Boolean = task.name.contains("dexguard", ignoreCase = true)
}
