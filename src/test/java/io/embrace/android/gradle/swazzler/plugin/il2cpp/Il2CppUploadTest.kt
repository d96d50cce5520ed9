package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.github.luben.zstd.ZstdInputStream
import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Il2CppUploadTest {

    @Test
    fun `uploads the IL2CPP mapping files of a Unity export after the NDK upload, when enabled`() {
        val build = SampleBuild()
        build.file("unityLibrary/symbols/arm64-v8a/libil2cpp.so", "il2cpp code")
        val mappings = "unityLibrary/src/main/il2CppOutputProject/Source/il2cppOutput/Symbols"
        build.file("$mappings/LineNumberMappings.json", """{"a.cpp": {"1": 2}}""")
        build.file("$mappings/MethodMap.tsv", "Foo\tbar\n")

        val off = build.run("tasks", "--all")
        assertTrue(off.toString(), off.success)
        assertFalse(off.output, off.output.contains("il2cpp"))

        SymbolStoreStandIn().use { store ->
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.uploadIl2CppMappingFiles=true", "embrace.disableCollectBuildData=true")
            val result = build.run("ndkUploadTaskRelease")
            assertTrue(result.toString(), result.success)
            assertTrue(result.output, result.output.contains("il2cppMethodMapUploadTaskRelease"))
            val uploads = store.files().filter { it.path.contains("/il2cpp/") }.associate { it.name to it }
            assertEquals(setOf("LineNumberMappings.json", "MethodMap.tsv"), uploads.keys)
            assertEquals("Foo\tbar\n", ZstdInputStream(uploads.getValue("MethodMap.tsv").inputStream()).bufferedReader().readText())
            assertTrue(uploads.getValue("MethodMap.tsv").path.contains("/abcde/"))
        }
    }
}
