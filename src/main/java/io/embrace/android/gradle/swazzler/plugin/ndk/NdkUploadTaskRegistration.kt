/*
 * Registers, for each variant, an NdkUploadTask through registerTask, and wires its inputs lazily
 * from EmbraceExtensionInternal and the variant's VariantExtension. The symbols folder is chosen
 * through the project type provider: Unity projects use unitySymbolsDir, and others use the native
 * libs AGP merged for the variant. The task is ordered after the variant's merge-native-libs task
 * when that task exists.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Registers `ndkUploadTask<Variant>`. Its symbols are the Unity symbols folder in a Unity project,
 * else the native libraries AGP merges for the variant.
 */
class NdkUploadTaskRegistration(
    private val project: Project,
    @Suppress("UNUSED_PARAMETER") testCheckpoints: SwazzlerTestCheckPoints
) {

    fun execute(variant: AndroidCompactedVariantData): TaskProvider<NdkUploadTask> {
        // getByType and getByName throw when the extension or the variant's entry is missing, so
        // both must exist, and the entry must be initialized, before this runs.
        val embraceExtensionInternal = project.extensions.getByType(EmbraceExtensionInternal::class.java)
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        // For variant "release" this gives mergeReleaseNativeLibs.
        val mergeNativeLibsTask = "merge${variant.name.capitalize()}NativeLibs"
        return project.registerTask("ndkUploadTask", NdkUploadTask::class.java, variant) { task ->
            task.appId.set(variantExtension.appId)
            task.apiToken.set(embraceExtensionInternal.apiToken)
            task.buildId.set(variantExtension.buildId)
            task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
            // flatMap keeps the choice lazy: the project type is read when the property resolves,
            // not at registration. An unset project type leaves the folder unset, and findSymbols
            // then returns an empty map.
            task.architecturesDirectory.fileProvider(
                embraceExtensionInternal.projectType.flatMap { projectType ->
                    if (projectType == ProjectType.UNITY) {
                        embraceExtensionInternal.unitySymbolsDir
                    } else {
                        // For example build/intermediates/merged_native_libs/release/out/lib,
                        // where findSymbols expects one folder per architecture.
                        project.layout.buildDirectory
                            .dir("intermediates/merged_native_libs/${variant.name}/out/lib")
                            .map { it.asFile }
                    }
                }
            )
            // Scratch space for compressed symbols. It is marked Internal, so it plays no part in
            // up-to-date checks.
            task.compressedSymbolsDirectory.set(project.layout.buildDirectory.dir("intermediates/embrace/ndk/${variant.name}"))
            task.generatedEmbraceResourcesDirectory.set(variantExtension.embraceGeneratedResourcesForNdkPath)
            // mustRunAfter only orders the tasks and does not pull the merge in. When that task is
            // absent, no ordering is added.
            project.tryGetTaskProvider(mergeNativeLibsTask)?.let { task.mustRunAfter(it) }
        }
    }
}
