/*
 * Rewrites class bytecode across the whole app with Javassist, through the legacy Transform API
 * and never incrementally. transform clears all outputs first, then builds a ClassPool from the
 * boot classpath plus every input and referenced input. It then copies or swazzles each jar, and
 * walks each directory. Jars matched by the jar skip list, or listed by the SmartSwazzlingManager
 * as unswazzled for the variant, are copied unchanged. Every other jar is swazzled, and whether
 * anything changed is recorded with the manager.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.ClassSwazzler
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import java.io.File
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javassist.ClassPool

/**
 * The legacy Transform API's swazzle transform, over the app's classes and all its libraries. AGP
 * names its task `transformClassesWithSwazzleFor<Variant>`.
 */
@Suppress("DEPRECATION")
class SwazzleTransform(
    private val bootClasspath: () -> List<File>,
    private val swazzlerExtension: SwazzlerExtension,
    private val config: Config,
    private val smartSwazzlingManager: SmartSwazzlingManager
) : Transform() {
    private val logger = Logger.newLogger(SwazzleTransform::class.java)

    override fun getName() = "swazzle"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    override fun isIncremental() = false

    override fun transform(invocation: TransformInvocation) {
        val variantName = invocation.context.variantName
        val outputProvider = invocation.outputProvider
        // Every run starts from empty outputs, so inputs that were removed leave no stale output
        // behind.
        outputProvider.deleteAll()

        // Referenced inputs are added too, so that types the swazzled classes use can be resolved.
        // Paths that do not exist are filtered out first, since appendClassPath rejects them.
        val classPool = ClassPool(true)
        (bootClasspath() + (invocation.inputs + invocation.referencedInputs).flatMap { input ->
            input.jarInputs.map { it.file } + input.directoryInputs.map { it.file }
        }).filter { it.exists() }.forEach { classPool.appendClassPath(it.path) }
        val swazzler = ClassSwazzler(
            SwazzleManifest.buildManifest(config),
            classPool,
            SwazzleFilter(swazzlerExtension.classSkipList.get(), SwazzleFilter.Kind.CLASS)
        )
        val jarFilter = SwazzleFilter(swazzlerExtension.jarSkipList.get(), SwazzleFilter.Kind.JAR)
        // An explicit setting wins. When unset, the smart default decides.
        val encodeFileNames = swazzlerExtension.encodeExtractedFileNames.orNull
            ?: SmartDefaultsProvider.getEncodeExtractedFileNamesSmartDefault()
        val unswazzledInputs = smartSwazzlingManager.unswazzledInputs(variantName)

        for (input in invocation.inputs) {
            for (jarInput in input.jarInputs) {
                val output = outputProvider.getContentLocation(jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR)
                // A skipped jar is copied byte for byte and is not recorded with the manager.
                if (jarFilter.shouldSkip(jarInput.file.path) || jarInput.name in unswazzledInputs) {
                    jarInput.file.copyTo(output, overwrite = true)
                    continue
                }
                // Each jar gets its own extraction folder, named after its output jar, inside the
                // transform's temporary folder.
                val extractTo = File(invocation.context.temporaryDir, "extracted/${output.nameWithoutExtension}")
                val swazzled = swazzleJar(jarInput.file, output, extractTo, encodeFileNames, swazzler)
                // Records, per variant and jar name, whether swazzling changed any class.
                smartSwazzlingManager.record(variantName, jarInput.name, swazzled)
            }
            for (directoryInput in input.directoryInputs) {
                val output = outputProvider.getContentLocation(
                    directoryInput.name, directoryInput.contentTypes, directoryInput.scopes, Format.DIRECTORY
                )
                // Directory inputs are never skipped. Every .class file is swazzled, other files
                // are copied as they are, and relative paths are kept.
                directoryInput.file.walkTopDown().filter { it.isFile }.forEach { file ->
                    val target = File(output, file.relativeTo(directoryInput.file).path)
                    target.parentFile.mkdirs()
                    target.writeBytes(if (file.name.endsWith(".class")) swazzler.swazzle(file.readBytes()) else file.readBytes())
                }
            }
        }
        logger.info("Swazzle transform finished for variant=$variantName")
    }

    /**
     * Extracts the jar (names encoded when asked, so names that differ only in case don't collide on
     * a case-insensitive disk), swazzles its classes into [output] and tells whether any changed.
     */
    private fun swazzleJar(jar: File, output: File, extractTo: File, encodeFileNames: Boolean, swazzler: ClassSwazzler): Boolean {
        // Clears anything left over from an earlier extraction into the same folder.
        extractTo.deleteRecursively()
        // Directory entries are skipped. Each file is extracted under its possibly encoded name,
        // while the original entry name is kept for the output jar.
        val entries = JarFile(jar).use { jarFile ->
            jarFile.entries().toList().filter { !it.isDirectory }.map { entry ->
                val extracted = File(extractTo, if (encodeFileNames) encodeFileName(entry.name) else entry.name)
                extracted.parentFile.mkdirs()
                jarFile.getInputStream(entry).use { input -> extracted.outputStream().use { input.copyTo(it) } }
                entry.name to extracted
            }
        }
        var swazzled = false
        output.parentFile.mkdirs()
        ZipOutputStream(output.outputStream()).use { zip ->
            for ((name, extracted) in entries) {
                val bytes = extracted.readBytes()
                val result = if (name.endsWith(".class")) swazzler.swazzle(bytes) else bytes
                // A class counts as changed only when swazzle returns a different array object
                // from the one it was given.
                swazzled = swazzled || result !== bytes
                zip.putNextEntry(ZipEntry(name))
                zip.write(result)
                zip.closeEntry()
            }
        }
        // Removes the extracted files once the jar is rebuilt, so only the output jar remains.
        extractTo.deleteRecursively()
        return swazzled
    }

    /**
     * Each upper-case letter becomes `_` and its lower case, and `_` becomes `__`.
     */
    private fun encodeFileName(name: String) =
        name.replace(Regex("[A-Z_]")) { if (it.value == "_") "__" else "_" + it.value.lowercase() }
}
