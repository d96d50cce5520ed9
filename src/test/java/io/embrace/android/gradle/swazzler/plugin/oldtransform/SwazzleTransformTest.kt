/*
 * Calls SwazzleTransform.transform directly, with the Android transform API's inputs, context and
 * output provider faked by proxies, over jars assembled from Fixtures class files and over a
 * classes folder. It then compares output bytes with the inputs to see which classes were
 * rewritten or copied. It also checks that the temporary extraction folder is left empty and what
 * SmartSwazzlingManager records as unswazzled per variant.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.instrumentation.Fixtures
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.proxy
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SwazzleTransformTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own temporary
     * folder.
     */
    private val dir = Files.createTempDirectory("transform").toFile()

    /**
     * Reads the compiled class from the test classpath; only dots are replaced, so a nested class
     * keeps its dollar sign, e.g.
     * /io/embrace/android/gradle/swazzler/instrumentation/Fixtures$Plain.class.
     */
    private fun bytes(clazz: Class<*>) = clazz.getResourceAsStream("/" + clazz.name.replace('.', '/') + ".class")!!.readBytes()

    private fun entry(clazz: Class<*>) = clazz.name.replace('.', '/') + ".class"

    private fun jar(name: String, vararg classes: Class<*>) = File(dir, "in/$name.jar").apply {
        parentFile.mkdirs()
        ZipOutputStream(outputStream()).use { zip ->
            classes.forEach { zip.putNextEntry(ZipEntry(entry(it))); zip.write(bytes(it)) }
        }
    }

    /** A property of the extension: holds what is set (or its convention). */
    private val objects = proxy(ObjectFactory::class.java) { name ->
        var value: Any? = null
        val type = if (name == "listProperty") ListProperty::class.java else Property::class.java
        // Each factory call gets its own proxy and value, a ListProperty for listProperty and a
        // Property for anything else; a convention only fills an unset value, set always replaces
        // it, and any other method throws so that unexpected use fails the test.
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "convention", "set" -> self.also { if (method.name == "set" || value == null) value = args[0] }
                "get", "getOrNull" -> value
                else -> throw UnsupportedOperationException(method.name)
            }
        }
    }

    private fun transform(extension: SwazzlerExtension, manager: SmartSwazzlingManager, jars: List<File>, classesDir: File): File {
        // Cleared first so that outputs of an earlier call cannot satisfy the assertions.
        val out = File(dir, "out").apply { deleteRecursively() }
        // A jar input's name is its file name without .jar, so the skip list entry skipped-lib can
        // refer to it.
        val input = proxy(TransformInput::class.java) { name ->
            when (name) {
                "getJarInputs" -> jars.map { jar ->
                    proxy(JarInput::class.java) { if (it == "getName") jar.nameWithoutExtension else if (it == "getFile") jar else null }
                }
                "getDirectoryInputs" -> listOf(proxy(DirectoryInput::class.java) { if (it == "getName") "classes" else if (it == "getFile") classesDir else null })
                else -> null
            }
        }
        // The context reports variant release and answers every other call, the temporary folder
        // included, with dir/tmp. The output provider maps a JAR-format request for listeners to
        // out/listeners.jar and the classes folder to out/classes.
        val invocation = proxy(TransformInvocation::class.java) { name ->
            when (name) {
                "getContext" -> proxy(Context::class.java) { if (it == "getVariantName") "release" else File(dir, "tmp") }
                "getInputs" -> listOf(input)
                "getReferencedInputs" -> emptyList<TransformInput>()
                "getOutputProvider" -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TransformOutputProvider::class.java)) { _, method, args ->
                    if (method.name == "getContentLocation") File(out, args[0] as String + if (args[3] == Format.JAR) ".jar" else "") else null
                }
                else -> null
            }
        }
        SwazzleTransform({ emptyList() }, extension, Config(), manager).transform(invocation)
        return out
    }

    private fun JarFile.bytes(clazz: Class<*>) = getInputStream(getJarEntry(entry(clazz))).readBytes()

    @Test
    fun `swazzles jars and folders, copies skipped ones, and follows the swazzling rules`() {
        val listeners = jar("listeners", Fixtures.ClickListener::class.java, Fixtures.Plain::class.java)
        val plain = jar("plain", Fixtures.Plain::class.java)
        val skipped = jar("skipped-lib", Fixtures.ClickListener::class.java)
        val classesDir = File(dir, "classes").apply { File(this, entry(Fixtures.PageClient::class.java)).apply { parentFile.mkdirs() }.writeBytes(bytes(Fixtures.PageClient::class.java)) }
        val extension = SwazzlerExtension(objects)
        extension.jarSkipList.set(listOf("skipped-lib"))
        extension.encodeExtractedFileNames.set(true)
        val manager = SmartSwazzlingManager(File(dir, "rules"))

        val out = transform(extension, manager, listOf(listeners, plain, skipped), classesDir)
        // ClickListener is rewritten while Plain, in the same jar, is left byte-identical, so
        // rewriting is decided per class.
        JarFile(File(out, "listeners.jar")).use { jar ->
            assertFalse(bytes(Fixtures.ClickListener::class.java).contentEquals(jar.bytes(Fixtures.ClickListener::class.java)))
            assertArrayEquals(bytes(Fixtures.Plain::class.java), jar.bytes(Fixtures.Plain::class.java))
        }
        assertArrayEquals(skipped.readBytes(), File(out, "skipped-lib.jar").readBytes())
        assertFalse(bytes(Fixtures.PageClient::class.java).contentEquals(File(out, "classes/" + entry(Fixtures.PageClient::class.java)).readBytes()))
        // The only thing left in the temporary folder is an empty extracted folder, so extracted
        // files are removed after use.
        assertEquals(listOf("extracted"), File(dir, "tmp").list()!!.toList())
        assertTrue(File(dir, "tmp/extracted").list()!!.isEmpty())

        // Rules are written per variant: after writing release, the jar with nothing rewritten
        // counts as unswazzled, debug has no entries, and deleting release's rules empties it
        // again.
        manager.writeRules("release")
        assertTrue(manager.unswazzledInputs("release").contains("plain"))
        assertFalse(manager.unswazzledInputs("release").contains("listeners"))
        assertFalse(manager.unswazzledInputs("debug").contains("plain"))
        manager.deleteRules("release")
        assertFalse(manager.unswazzledInputs("release").contains("plain"))
    }
}
