/*
 * Runs ClassSwazzler on compiled fixture classes and checks the result three ways: by loading and
 * calling the swazzled classes, by reading their bytecode with ASM, and by comparing bytes for
 * classes it should leave alone. Hook calls are observed through ViewSwazzledHooks.CALLS, which
 * the first test clears before use.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import android.view.View
import android.webkit.WebView
import io.embrace.android.embracesdk.ViewSwazzledHooks
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.instrumentation.Fixtures
import javassist.ClassPool
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

class ClassSwazzlerTest {
    /**
     * Each call builds its own swazzler from the default manifest and a new ClassPool that
     * searches the system class path; the given patterns become a class skip filter.
     */
    private fun swazzler(vararg skip: String) =
        ClassSwazzler(SwazzleManifest.buildManifest(Config()), ClassPool(true), SwazzleFilter(skip.toList(), SwazzleFilter.Kind.CLASS))

    /**
     * Reads the class file from the classpath; the !! fails the test at once if it isn't found.
     */
    private fun bytes(clazz: Class<*>) = clazz.getResourceAsStream("/" + clazz.name.replace('.', '/') + ".class")!!.readBytes()

    /** Loads swazzled classes in place of the originals; everything else comes from the test's loader. */
    private class SwazzledLoader(private val classes: Map<String, ByteArray>) : ClassLoader(ClassSwazzlerTest::class.java.classLoader) {
        // Listed classes are defined from the swazzled bytes before the parent is asked, so the
        // originals aren't picked up; findLoadedClass returns the class on a second request
        // instead of defining it again.
        override fun loadClass(name: String, resolve: Boolean): Class<*> =
            classes[name]?.let { bytes -> findLoadedClass(name) ?: defineClass(name, bytes, 0, bytes.size) } ?: super.loadClass(name, resolve)
    }

    @Test
    fun `keeps the original under the suffix and calls the hook, then the original`() {
        val swazzler = swazzler()
        val loader = SwazzledLoader(
            listOf(Fixtures.ClickListener::class.java, Fixtures.LongClickListener::class.java, Fixtures.PageClient::class.java)
                .associate { it.name to swazzler.swazzle(bytes(it)) }
        )
        ViewSwazzledHooks.CALLS.clear()
        val view = View()

        val click = loader.loadClass(Fixtures.ClickListener::class.java.name).getConstructor().newInstance()
        click.javaClass.getMethod("onClick", View::class.java).invoke(click, view)
        // clicks being 1 shows the original onClick body still ran once.
        assertEquals(1, click.javaClass.getField("clicks").get(click))
        assertTrue(click.javaClass.declaredMethods.any { it.name == "onClick\$swazzle" })

        val longClick = loader.loadClass(Fixtures.LongClickListener::class.java.name).getConstructor().newInstance()
        // true comes from the original onLongClick, so its return value passes through.
        assertEquals(true, longClick.javaClass.getMethod("onLongClick", View::class.java).invoke(longClick, view))

        val page = loader.loadClass(Fixtures.PageClient::class.java.name).getConstructor().newInstance()
        page.javaClass.getMethod("onPageStarted", WebView::class.java, String::class.java, android.graphics.Bitmap::class.java)
            .invoke(page, WebView(), "https://page", null)

        assertEquals(
            listOf(
                "preOnClick ${Fixtures.ClickListener::class.java.name} $view",
                "preOnLongClick ${Fixtures.LongClickListener::class.java.name} $view",
                "preOnPageStarted https://page"
            ),
            ViewSwazzledHooks.CALLS
        )
    }

    @Test
    fun `the OkHttp builder calls the hooks in build and at the end of each constructor`() {
        // Reads the swazzled bytes into an ASM tree so each method's call instructions can be
        // listed by name.
        val node = ClassNode().also { ClassReader(swazzler().swazzle(bytes(OkHttpClient.Builder::class.java))).accept(it, 0) }
        fun calls(name: String) = node.methods.filter { it.name == name }.map { method ->
            method.instructions.filterIsInstance<MethodInsnNode>().map { it.name }
        }
        val build = calls("build").single()
        assertEquals(listOf("_preBuild", "build\$swazzle"), build)
        // The first call in the kept original is a constructor, <init>.
        assertEquals(listOf("<init>"), calls("build\$swazzle").single().take(1))
        val constructors = calls("<init>")
        assertTrue(constructors.size > 1)
        // Every constructor's last call is the post-body hook, and there is more than one
        // constructor.
        constructors.forEach { assertEquals("_constructorOnPostBody", it.last()) }
    }

    @Test
    fun `a skipped or unmatched class comes out byte for byte`() {
        val click = bytes(Fixtures.ClickListener::class.java)
        // A skipped class comes back as the very same array, while an unmatched one only needs
        // equal bytes.
        assertSame(click, swazzler("Fixtures\\\$ClickListener").swazzle(click))
        val plain = bytes(Fixtures.Plain::class.java)
        assertArrayEquals(plain, swazzler().swazzle(plain))
    }
}
