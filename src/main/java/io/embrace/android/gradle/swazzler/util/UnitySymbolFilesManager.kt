/*
 * Locates a Unity export's native symbols for a variant. getSymbolsDir first looks for the
 * configured symbols archive in the root project, then in its parent, then in the app project. It
 * extracts the first archive found into a per-variant build folder. Without a configured archive,
 * or when none is found, it falls back to unityLibrary/symbols under the root and then the app
 * project. It returns null when neither exists.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.file.Directory

/**
 * Finds the native symbols that a Unity export leaves: the symbols archive named in the config
 * (extracted into the build folder), else the export's `unityLibrary/symbols` folder.
 */
class UnitySymbolFilesManager private constructor() {
    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    fun getSymbolsDir(
        rootDir: Directory,
        projectDir: Directory,
        variant: AndroidCompactedVariantData,
        unityConfig: UnityConfig?
    ): File? {
        val archiveName = unityConfig?.symbolsArchiveName
        if (archiveName != null) {
            val archive = listOf(rootDir.asFile, rootDir.asFile.parentFile, projectDir.asFile)
                .filterNotNull()
                .map { File(it, archiveName) }
                .firstOrNull { it.isFile }
            if (archive != null) {
                val target = projectDir.dir("build/intermediates/embrace/unity/${variant.name}/symbols").asFile
                extract(archive, target)
                logger.info("Unity symbols taken from ${archive.path}")
                return target
            }
            logger.warn("The Unity symbols archive $archiveName was not found.")
        }
        return listOf(rootDir, projectDir)
            .map { it.dir("unityLibrary/symbols").asFile }
            .firstOrNull { it.isDirectory }
    }

    private fun extract(archive: File, target: File) {
        // Clearing the target first drops files left by an earlier extraction, so only this
        // archive's contents remain.
        target.deleteRecursively()
        ZipFile(archive).use { zip ->
            for (entry in zip.entries()) {
                val out = File(target, entry.name)
                // Entries whose path resolves outside target, such as ../x, are skipped, so
                // nothing is written beyond it.
                if (!out.canonicalPath.startsWith(target.canonicalPath + File.separator)) {
                    continue
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    // Parent folders are made for each file, since an archive need not list
                    // directory entries before their files.
                    out.parentFile.mkdirs()
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun of() = UnitySymbolFilesManager()
    }
}
