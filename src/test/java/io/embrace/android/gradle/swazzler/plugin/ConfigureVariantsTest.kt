/*
 * Builds a sample Android app with Gradle and checks how the plugin sets up each variant. It
 * covers which tasks are registered, what build info resource is generated from
 * embrace-config.json, and which bad or missing configurations stop the build. Each SampleBuild is
 * its own project directory, and run returns the success flag and console output that the
 * assertions search. buildInfo reads the values file written by a variant's injectEmbraceResources
 * task, so it only works after that task has run.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.SampleBuild
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigureVariantsTest {

    /**
     * The variant name is capitalized to form the task's output directory, e.g. debug reads
     * injectEmbraceResourcesDebug.
     */
    private fun SampleBuild.buildInfo(variant: String) =
        File(dir, "build/generated/res/injectEmbraceResources${variant.capitalize()}/values/embrace_build_info.xml").readText()

    @Test
    fun `registers the tasks and injects each variant's config, the build type's file first`() {
        val build = SampleBuild()
        // A config in the release source set applies to release only, while debug keeps the
        // sample's main config with app id abcde.
        build.file("src/release/embrace-config.json", """{"app_id": "rel01", "api_token": "tokentoken"}""")

        val tasks = build.run("tasks", "--all")
        assertTrue(tasks.toString(), tasks.success)
        for (task in listOf(
            "injectEmbraceResourcesDebug", "injectEmbraceResourcesRelease", "ndkUploadTaskRelease",
            "deobfuscationMappingCompressionTaskRelease", "deobfuscationMappingUploadTaskRelease"
        )) {
            assertTrue(task, tasks.output.contains(task))
        }
        // The mapping upload task is registered for release but not for debug.
        assertFalse(tasks.output.contains("deobfuscationMappingUploadTaskDebug"))

        val result = build.run("injectEmbraceResourcesDebug", "injectEmbraceResourcesRelease")
        assertTrue(result.toString(), result.success)
        val debug = build.buildInfo("debug")
        assertTrue(debug, debug.contains("<string name=\"emb_app_id\" translatable=\"false\">abcde</string>"))
        // The sdk_config block from the main config is stored as JSON text inside a string
        // resource, so its quotes appear backslash-escaped.
        assertTrue(debug, debug.contains("{\\\"taps\\\":{\\\"capture_coordinates\\\":true}}"))
        // The build id is generated, so it is matched by shape: 32 uppercase hex digits.
        assertTrue(debug, Regex("<string name=\"emb_build_id\" translatable=\"false\">[0-9A-F]{32}</string>").containsMatchIn(debug))
        val release = build.buildInfo("release")
        assertTrue(release, release.contains(">rel01<"))
        // The release file replaces the main config rather than merging with it, so the main
        // file's sdk_config produces no emb_sdk_config entry here.
        assertFalse(release, release.contains("emb_sdk_config"))
    }

    @Test
    fun `a bad config value fails with the deserializer's message`() {
        // An empty symbols_archive_name is rejected while the config is read, which fails even the
        // tasks report. Both the outer context message and the specific reason are printed.
        val emptyArchive = SampleBuild(config = """{"app_id": "abcde", "api_token": "t", "unity": {"symbols_archive_name": ""}}""")
            .run("tasks")
        assertFalse(emptyArchive.success)
        assertTrue(emptyArchive.output, emptyArchive.output.contains("An error occurred when reading unity config"))
        assertTrue(emptyArchive.output.contains("The unity:symbols_archive_name cannot be an empty string"))

        // A number given for sdk_config also fails reading, with its own context message.
        val sdkConfig = SampleBuild(config = """{"app_id": "abcde", "api_token": "t", "sdk_config": 3}""").run("tasks")
        assertFalse(sdkConfig.success)
        assertTrue(sdkConfig.output, sdkConfig.output.contains("An error occurred when reading sdk_config"))
    }

    @Test
    fun `a missing config, a missing token and a swazzler-config file fail`() {
        // With no config file at all, building the variant configuration fails and names the
        // variant.
        val noConfig = SampleBuild(config = null).run("tasks")
        assertFalse(noConfig.success)
        assertTrue(noConfig.output, noConfig.output.contains("Unable to build VariantConfiguration for variant=debug"))

        // An app id without api_token is not enough to configure the build.
        val noToken = SampleBuild(config = """{"app_id": "abcde"}""").run("tasks")
        assertFalse(noToken.success)
        assertTrue(noToken.output, noToken.output.contains(PluginErrorMessages.getNotSetApiTokenError()))

        val legacy = SampleBuild()
        // A swazzler-config.json in the main source set aborts the build even though a valid
        // embrace config is also present.
        legacy.file("src/main/swazzler-config.json", "{}")
        val result = legacy.run("tasks")
        assertFalse(result.success)
        assertTrue(result.output, result.output.contains("Configuring Swazzler through swazzler-config.json is not supported anymore"))
    }

    @Test
    fun `without the android application plugin only the swazzler extension is added`() {
        // Without the Android plugin, the swazzler block must still resolve. The printed extension
        // names must include swazzler but not embrace-internal, and no variant tasks appear.
        val build = SampleBuild(
            applyAndroid = false,
            config = null,
            extra = """
                swazzler { disableDependencyInjection = true }
                println "extensions=" + project.extensions.extensionsSchema.elements.collect { it.name }.sort()
            """.trimIndent()
        )
        val result = build.run("tasks", "--all")
        assertTrue(result.toString(), result.success)
        assertTrue(result.output, result.output.contains("swazzler"))
        assertFalse(result.output, result.output.contains("embrace-internal"))
        assertFalse(result.output, result.output.contains("injectEmbraceResources"))
        assertEquals(0, result.exitCode)
    }
}
