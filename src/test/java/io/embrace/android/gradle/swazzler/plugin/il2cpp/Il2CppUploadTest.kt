/*
 * Runs a SampleBuild Unity export through ndkUploadTaskRelease against a SymbolStoreStandIn and
 * inspects what the store holds under its il2cpp folder. The mapping files are looked for under
 * unityLibrary's il2cppOutput Symbols folder, whose parent is spelled il2CppOutputProject in one
 * test and Il2CppOutputProject in the other. Each file must arrive zstd-compressed, under the
 * folder of the build's app id.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.github.luben.zstd.ZstdInputStream
import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class Il2CppUploadTest {

    @Test
    fun `uploads the IL2CPP mapping files of a Unity export after the NDK upload, when enabled`() {
        val build = SampleBuild()
        build.file("unityLibrary/symbols/arm64-v8a/libil2cpp.so", "il2cpp code")
        val mappings = "unityLibrary/src/main/il2CppOutputProject/Source/il2cppOutput/Symbols"
        build.file("$mappings/LineNumberMappings.json", """{"a.cpp": {"1": 2}}""")
        build.file("$mappings/MethodMap.tsv", "Foo\tbar\n")

        // Without the upload property the task list must not mention il2cpp at all, so the mapping
        // task is only registered when the property is on.
        val off = build.run("tasks", "--all")
        assertTrue(off.toString(), off.success)
        assertFalse(off.output, off.output.contains("il2cpp"))

        SymbolStoreStandIn().use { store ->
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.uploadIl2CppMappingFiles=true", "embrace.disableCollectBuildData=true")
            val result = build.run("ndkUploadTaskRelease")
            assertTrue(result.toString(), result.success)
            assertTrue(result.output, result.output.contains("il2cppMethodMapUploadTaskRelease"))
            // Keyed by file name, so this check alone would not catch a file sent twice; the
            // second test compares a sorted list for that.
            val uploads = store.files().filter { it.path.contains("/il2cpp/") }.associate { it.name to it }
            assertEquals(setOf("LineNumberMappings.json", "MethodMap.tsv"), uploads.keys)
            assertEquals("Foo\tbar\n", ZstdInputStream(uploads.getValue("MethodMap.tsv").inputStream()).bufferedReader().readText())
            // abcde is the app id that the default SampleBuild config is expected to carry.
            assertTrue(uploads.getValue("MethodMap.tsv").path.contains("/abcde/"))
        }
    }

    @Test
    fun `finds them in unityLibrary when the symbols come from an archive, once each, not from build folders`() {
        // The unity block names an archive, so the native symbols come from symbols.zip rather
        // than from a unityLibrary/symbols folder.
        val build = SampleBuild(config = """{"app_id": "fghij", "api_token": "tokentoken", "unity": {"symbols_archive_name": "symbols.zip"}}""")
        ZipOutputStream(File(build.dir, "symbols.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("arm64-v8a/libil2cpp.so"))
            zip.write("il2cpp code".toByteArray())
        }
        build.file("unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols/MethodMap.tsv", "Foo\tbar\n")
        build.file("unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols/LineNumberMappings.json", "{}")
        // A stale copy under build outputs: the sorted list of exactly two names and the Foo\tbar
        // content prove it was neither uploaded nor preferred.
        build.file("unityLibrary/build/intermediates/il2cppOutput/Symbols/MethodMap.tsv", "stale")
        SymbolStoreStandIn().use { store ->
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.uploadIl2CppMappingFiles=true", "embrace.disableCollectBuildData=true")
            val result = build.run("ndkUploadTaskRelease")
            assertTrue(result.toString(), result.success)
            val uploads = store.files().filter { it.path.contains("/il2cpp/") }
            assertEquals(listOf("LineNumberMappings.json", "MethodMap.tsv"), uploads.map { it.name }.sorted())
            val methodMap = uploads.single { it.name == "MethodMap.tsv" }
            assertTrue(methodMap.path, methodMap.path.contains("/fghij/"))
            assertEquals("Foo\tbar\n", ZstdInputStream(methodMap.inputStream()).bufferedReader().readText())
        }
    }
}
