/*
 * Checks which SDK dependencies the plugin adds to an app's release runtime classpath. It prints
 * Gradle's dependency report for a sample build with the given dependencies and swazzler settings.
 * build returns that report and fails the test if the report cannot be produced, and each test
 * searches the text for coordinates that must or must not appear.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.SampleBuild
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DependenciesTest {

    private fun build(dependencies: String, swazzler: String = ""): String {
        val build = SampleBuild(
            extra = """
                dependencies {
                    $dependencies
                }
                swazzler { $swazzler }
            """.trimIndent()
        )
        // AGP rejects AndroidX dependencies such as compose unless this property is set.
        build.properties("android.useAndroidX=true")
        val result = build.run("dependencies", "--configuration", "releaseRuntimeClasspath")
        assertTrue(result.toString(), result.success)
        return result.output
    }

    @Test
    fun `adds the SDK, or keeps the app's version of it, and the modules beside their libraries`() {
        // With compose on the classpath, the compose module is added at the same version as the
        // added SDK.
        val added = build("implementation 'androidx.compose.ui:ui:1.0.0'")
        assertTrue(added, added.contains("io.embrace:embrace-android-sdk:6.8.3"))
        assertTrue(added, added.contains("io.embrace:embrace-android-compose:6.8.3"))

        // An SDK version declared by the app wins, and the okhttp3 module follows that version
        // instead of the plugin's.
        val kept = build(
            "implementation 'io.embrace:embrace-android-sdk:6.1.0'\n" +
                "implementation 'com.squareup.okhttp3:okhttp:4.10.0'\n" +
                "implementation 'androidx.compose.ui:ui:1.0.0'",
            "disableComposeDependencyInjection = true"
        )
        assertTrue(kept, kept.contains("io.embrace:embrace-android-sdk:6.1.0"))
        assertFalse(kept, kept.contains("embrace-android-sdk:6.8.3"))
        assertTrue(kept, kept.contains("io.embrace:embrace-android-okhttp3:6.1.0"))
        assertFalse(kept, kept.contains("embrace-android-compose"))
    }

    @Test
    fun `an unsupported OkHttp gets no module, and disabled injection adds nothing`() {
        val old = build("implementation 'com.squareup.okhttp3:okhttp:3.12.0'")
        assertTrue(old, old.contains("because we do not support com.squareup.okhttp3:okhttp:3.12.0"))
        // The tree prefix --- restricts the check to an actual dependency entry, not some other
        // mention in the output.
        assertFalse(old, old.contains("--- io.embrace:embrace-android-okhttp3"))

        val disabled = build(
            "implementation 'com.squareup.okhttp3:okhttp:4.10.0'\nimplementation 'androidx.compose.ui:ui:1.0.0'",
            "disableDependencyInjection = true"
        )
        // With injection disabled, no io.embrace coordinates appear at all, not even the SDK.
        assertFalse(disabled, disabled.contains("io.embrace:"))
    }
}
