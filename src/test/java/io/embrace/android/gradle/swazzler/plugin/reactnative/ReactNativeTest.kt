package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.github.luben.zstd.ZstdInputStream
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReactNativeTest {

    /**
     * A React Native app without React Native's Gradle plugin, whose bundle task writes a bundle
     * and its source map as react.gradle's does.
     */
    private fun reactNativeBuild() = SampleBuild(
        reactNative = true,
        extra = """
            tasks.register('createBundleReleaseJsAndAssets') {
                def bundleDir = layout.buildDirectory.dir('generated/assets/react/release')
                def mapDir = layout.buildDirectory.dir('generated/sourcemaps/react/release')
                outputs.dir(bundleDir)
                outputs.dir(mapDir)
                doLast {
                    bundleDir.get().file('index.android.bundle').asFile.text = 'var app = 1;'
                    mapDir.get().file('index.android.bundle.map').asFile.text = '{"version":3}'
                }
            }
        """.trimIndent()
    )

    @Test
    fun `uploads the bundle and its source map after the bundle task`() {
        SymbolStoreStandIn().use { store ->
            val build = reactNativeBuild()
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.disableCollectBuildData=true")
            val result = build.run("createBundleReleaseJsAndAssets")
            assertTrue(result.toString(), result.success)
            assertTrue(result.output, result.output.contains("embraceRNSourcemapGeneratorForRelease"))
            val stored = store.files().single { it.path.contains("/sourcemap/") }
            assertTrue(stored.path, stored.path.contains("/abcde/"))
            val combined = JsonParser.parseString(ZstdInputStream(stored.inputStream()).bufferedReader().readText()).asJsonObject
            assertEquals("var app = 1;", combined["bundle"].asString)
            assertEquals("{\"version\":3}", combined["sourcemap"].asString)
        }
    }

    @Test
    fun `without React Native's plugin the old variant API registers the generated resources`() {
        val build = reactNativeBuild()
        val result = build.run("injectEmbraceResourcesRelease", "mergeReleaseResources", "--info", skipAndroidTasks = true)
        assertTrue(result.toString(), result.success)
        assertTrue(result.output, result.output.contains("Using old variant api"))
        assertTrue(result.output, result.output.contains("Task :injectEmbraceResourcesRelease"))
        val buildInfo = File(build.dir, "build/generated/embrace/res/release/resource_injection/values/embrace_build_info.xml")
        assertTrue(buildInfo.readText().contains(">abcde<"))
        val dryRun = build.run("mergeReleaseResources", "--dry-run")
        assertTrue(dryRun.output, dryRun.output.contains(":injectEmbraceResourcesRelease SKIPPED"))
    }
}
