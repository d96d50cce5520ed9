package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.github.luben.zstd.ZstdInputStream
import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MappingUploadTest {

    /**
     * A minimal mapping; its exact text must survive the compress and upload round trip.
     */
    private val mapping = "com.example.Foo -> a:\n    void bar() -> b\n"

    @Test
    fun `uploads the compressed mapping file, and a failed upload does not fail the build`() {
        SymbolStoreStandIn().use { store ->
            val build = SampleBuild()
            // Build data collection is off, and info logging is on so the success line appears in
            // the output.
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.disableCollectBuildData=true", "embrace.logLevel=info")
            build.file("build/outputs/mapping/release/mapping.txt", mapping)

            val result = build.run("deobfuscationMappingUploadTaskRelease", skipAndroidTasks = true)
            assertTrue(result.toString(), result.success)
            assertTrue(result.output, result.output.contains("File was successfully uploaded"))
            // Stored under the sample's app id abcde and the proguard endpoint, keeping the
            // mapping.txt name.
            val stored = store.files().single { it.path.contains("/abcde/") && it.path.endsWith("/proguard/mapping.txt") }
            assertEquals(mapping, ZstdInputStream(stored.inputStream()).bufferedReader().readText())
        }

        // Without a local baseUrl the upload fails, yet the task still succeeds and only logs the
        // failure.
        val offline = SampleBuild()
        offline.file("build/outputs/mapping/release/mapping.txt", mapping)
        val result = offline.run("deobfuscationMappingUploadTaskRelease", skipAndroidTasks = true)
        assertTrue(result.toString(), result.success)
        assertTrue(result.output, result.output.contains("Failed to upload file"))
    }

    @Test
    fun `no mapping tasks when mapping upload is disabled`() {
        val build = SampleBuild()
        build.properties("embrace.disableMappingFileUpload=true")
        val result = build.run("tasks", "--all")
        assertTrue(result.toString(), result.success)
        assertTrue(result.output.contains("injectEmbraceResourcesRelease"))
        assertFalse(result.output, result.output.contains("deobfuscationMapping"))
        // The NDK upload task is dropped as well when mapping upload is disabled.
        assertFalse(result.output, result.output.contains("ndkUploadTask"))
    }
}
