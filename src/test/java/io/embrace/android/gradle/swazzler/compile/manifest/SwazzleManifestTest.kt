/*
 * Checks SwazzleManifest: the default Config yields directives for two classes and two listener
 * interfaces with the $swazzle suffix, and register rejects malformed directives with
 * SwazzleManifestException.
 */
package io.embrace.android.gradle.swazzler.compile.manifest

import io.embrace.android.gradle.swazzler.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SwazzleManifestTest {
    /**
     * A valid method directive; its body calls $.METHOD(), and a later case shows that a body
     * without that call is rejected.
     */
    private val method = mapOf("name" to "run", "signature" to "()V", "body" to "public void run() {\$.METHOD();}")

    @Test
    fun `builds the configured directives`() {
        val manifest = SwazzleManifest.buildManifest(Config())
        assertEquals(setOf("android.webkit.WebViewClient", "okhttp3.OkHttpClient\$Builder"), manifest.classes.keys)
        assertEquals(setOf("android.view.View\$OnClickListener", "android.view.View\$OnLongClickListener"), manifest.interfaces.keys)
        assertEquals("\$swazzle", manifest.methodSuffix)
    }

    @Test
    fun `rejects a directive with both or neither of class and interface, a malformed method, and a blank suffix`() {
        val manifest = SwazzleManifest(Config())
        // Naming both class and interface is rejected with its own message; the next line checks
        // naming neither.
        val both = assertThrows(SwazzleManifestException::class.java) {
            manifest.register(mapOf("class" to "a.B", "interface" to "a.C", "methods" to listOf(method)))
        }
        assertEquals("Directive type could not be determined.", both.message)
        assertThrows(SwazzleManifestException::class.java) { manifest.register(mapOf("methods" to listOf(method))) }
        assertThrows(SwazzleManifestException::class.java) {
            // Minus on a map drops the signature key, leaving a method without one.
            manifest.register(mapOf("class" to "a.B", "methods" to listOf(method - "signature")))
        }
        assertThrows(SwazzleManifestException::class.java) {
            manifest.register(mapOf("class" to "a.B", "methods" to listOf(method + ("body" to "public void run() {}"))))
        }
        // A suffix made only of spaces counts as blank.
        val blank = assertThrows(SwazzleManifestException::class.java) { SwazzleManifest(Config(null, "  ")) }
        assertEquals("Swazzle method suffix is null or blank.", blank.message)
    }
}
