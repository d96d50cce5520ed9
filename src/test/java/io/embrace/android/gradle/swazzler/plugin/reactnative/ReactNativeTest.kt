/*
 * Checks that React Native source maps reach the SymbolStoreStandIn in two setups: one with React
 * Native's plugin applied, and one with react.gradle-style bundle tasks created after evaluation.
 * It also checks that, without that plugin, the old variant API still wires the injected Embrace
 * resources into resource merging. Each stored upload is a zstd-compressed JSON object that holds
 * the bundle, base64-encoded so bytecode survives, beside the source map text.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.github.luben.zstd.ZstdInputStream
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import java.io.File
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A Hermes bundle: bytecode, not text.
 */
private val HERMES_BUNDLE = byteArrayOf(0xC6.toByte(), 0x1F, 0xBC.toByte(), 0x03, 0x00, 0xFF.toByte(), 0x80.toByte())

class ReactNativeTest {

    /**
     * A React Native app that applies react.gradle, whose bundle task is created after evaluation and
     * declares its bundle folder as an output but not its source-map folder.
     */
    private fun reactGradleBuild() = SampleBuild(
        reactNative = true,
        extra = """
            afterEvaluate {
                tasks.create('bundleReleaseJsAndAssets') {
                    def bundleDir = file("${'$'}buildDir/generated/assets/react/release")
                    outputs.dir(bundleDir)
                    doLast {
                        new File(bundleDir, 'index.android.bundle').text = 'var app = 1;'
                        def mapDir = file("${'$'}buildDir/generated/sourcemaps/react/release")
                        mapDir.mkdirs()
                        new File(mapDir, 'index.android.bundle.map').text = '{"version":3}'
                    }
                }
            }
        """.trimIndent()
    )

    /**
     * The source map that the symbol store holds, as the bundle's bytes and the map's text.
     */
    private fun SymbolStoreStandIn.sourceMap(): Pair<ByteArray, String> {
        // single fails the test unless exactly one source map was uploaded.
        val stored = files().single { it.path.contains("/sourcemap/") }
        assertTrue(stored.path, stored.path.contains("/abcde/"))
        val combined = JsonParser.parseString(ZstdInputStream(stored.inputStream()).bufferedReader().readText()).asJsonObject
        // The bundle comes back as raw bytes and the map as the plain string that was uploaded.
        return Base64.getDecoder().decode(combined["bundle"].asString) to combined["sourcemap"].asString
    }

    @Test
    fun `with React Native's plugin and Hermes, uploads the bundle's bytes and its own source map`() {
        // With a class named ReactPlugin applied ahead of the Embrace plugin, the plugin takes the
        // new variant API path, as the --info line below checks.
        SymbolStoreStandIn().use { store ->
            val build = SampleBuild(
                reactNative = true,
                beforePlugin = "class ReactPlugin implements Plugin<Project> { void apply(Project project) {} }; apply plugin: ReactPlugin",
                extra = """
                    tasks.register('createBundleReleaseJsAndAssets') {
                        def bundleDir = layout.buildDirectory.dir('generated/assets/react/release')
                        def mapDir = layout.buildDirectory.dir('generated/sourcemaps/react/release')
                        outputs.dir(bundleDir)
                        outputs.dir(mapDir)
                        doLast {
                            bundleDir.get().file('index.android.bundle').asFile.bytes = [${HERMES_BUNDLE.joinToString()}] as byte[]
                            mapDir.get().file('index.android.bundle.compiler.map').asFile.text = '{"compiler":1}'
                            mapDir.get().file('index.android.bundle.map').asFile.text = '{"version":3}'
                            mapDir.get().file('index.android.bundle.packager.map').asFile.text = '{"packager":1}'
                        }
                    }
                """.trimIndent()
            )
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.disableCollectBuildData=true")
            val result = build.run("createBundleReleaseJsAndAssets", "--info")
            assertTrue(result.toString(), result.success)
            assertTrue(result.output, result.output.contains("Using new variant api"))
            val (bundle, sourceMap) = store.sourceMap()
            // The Hermes bytes, which are not text, must come back unchanged.
            assertArrayEquals(HERMES_BUNDLE, bundle)
            // Of the three maps the task writes, only index.android.bundle.map is stored; the
            // compiler and packager maps are not.
            assertEquals("{\"version\":3}", sourceMap)
        }
    }

    @Test
    fun `with react_gradle, uploads the source map of the bundle task created after evaluation`() {
        SymbolStoreStandIn().use { store ->
            val build = reactGradleBuild()
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.disableCollectBuildData=true")
            val result = build.run("bundleReleaseJsAndAssets")
            assertTrue(result.toString(), result.success)
            // The plugin's generator task for the release variant must show up in the output, so
            // it runs along with the bundle task.
            assertTrue(result.output, result.output.contains("embraceRNSourcemapGeneratorForRelease"))
            val (bundle, sourceMap) = store.sourceMap()
            assertEquals("var app = 1;", String(bundle))
            assertEquals("{\"version\":3}", sourceMap)
        }
    }

    @Test
    fun `without React Native's plugin the old variant API registers the generated resources`() {
        val build = reactGradleBuild()
        // --info makes the variant API choice appear in the output.
        val result = build.run("injectEmbraceResourcesRelease", "mergeReleaseResources", "--info", skipAndroidTasks = true)
        assertTrue(result.toString(), result.success)
        assertTrue(result.output, result.output.contains("Using old variant api"))
        assertTrue(result.output, result.output.contains("Task :injectEmbraceResourcesRelease"))
        val buildInfo = File(build.dir, "build/generated/embrace/res/release/resource_injection/values/embrace_build_info.xml")
        // The app id appears as element text in the generated build info resource.
        assertTrue(buildInfo.readText().contains(">abcde<"))
        // A dry run of mergeReleaseResources alone listing the injection task shows that resource
        // merging depends on it.
        val dryRun = build.run("mergeReleaseResources", "--dry-run")
        assertTrue(dryRun.output, dryRun.output.contains(":injectEmbraceResourcesRelease SKIPPED"))
    }
}
