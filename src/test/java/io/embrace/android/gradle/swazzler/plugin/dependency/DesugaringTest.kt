/*
 * Checks that a sample app with minSdk 21 fails configuration unless core library desugaring is
 * enabled, and that turning it on lets the help task succeed.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.SampleBuild
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DesugaringTest {

    @Test
    fun `below minSdk 24 desugaring is required`() {
        val without = SampleBuild(android = "defaultConfig { minSdk 21 }").run("help")
        assertFalse(without.success)
        assertTrue(without.output, without.output.contains("Desugaring must be enabled when minSdk is < 24"))

        val with = SampleBuild(
            android = "defaultConfig { minSdk 21 }\ncompileOptions { coreLibraryDesugaringEnabled true }"
        ).run("help")
        assertTrue(with.toString(), with.success)
    }
}
