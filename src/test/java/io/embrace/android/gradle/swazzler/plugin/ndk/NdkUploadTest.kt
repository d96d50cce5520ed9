/*
 * Runs ndkUploadTaskRelease on SampleBuild projects against a SymbolStoreStandIn. It checks which
 * native libraries reach the store, how often the NDK handshake is made, and the generated
 * embrace_ndk_symbols.xml resource, which must name each library by the SHA-1 of its content.
 * Libraries come from merged native libs when ndk_enabled is set, and otherwise from a Unity
 * export's symbols folder or from an archive the config names.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NdkUploadTest {
    /**
     * Lowercase hex SHA-1 of the UTF-8 text, the form in which the resource names a library.
     */
    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Turns a stored path such as abcde/<build>/ndk/arm64-v8a/libapp.so into arm64-v8a/libapp.so;
     * the slash after ndk keeps ndk_handshake files out.
     */
    private fun SymbolStoreStandIn.uploads() = files().filter { it.path.contains("/ndk/") }.map { it.relativeTo(dir).path.substringAfter("/ndk/") }.sorted()

    private fun SymbolStoreStandIn.handshakes() = files().count { it.path.contains("/ndk_handshake/") }

    private fun SampleBuild.symbolsResource() =
        File(dir, "build/generated/res/ndkUploadTaskRelease/values/embrace_ndk_symbols.xml").readText()

    @Test
    fun `uploads the symbols the store lacks and names their hashes in a resource`() {
        SymbolStoreStandIn().use { store ->
            val build = SampleBuild(config = """{"app_id": "abcde", "api_token": "tokentoken", "ndk_enabled": true}""")
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.disableCollectBuildData=true")
            build.file("build/intermediates/merged_native_libs/release/out/lib/arm64-v8a/libapp.so", "arm64 code")
            build.file("build/intermediates/merged_native_libs/release/out/lib/x86_64/libapp.so", "x86 code")

            assertTrue(build.run("ndkUploadTaskRelease").success)
            assertEquals(listOf("arm64-v8a/libapp.so", "x86_64/libapp.so"), store.uploads())
            val resource = build.symbolsResource()
            assertTrue(resource, resource.contains(sha1("arm64 code")) && resource.contains(sha1("x86 code")))

            // Forcing a rerun makes a second handshake, yet the ndk file count stays two and the
            // resource is unchanged.
            val again = build.run("ndkUploadTaskRelease", "--rerun-tasks")
            assertTrue(again.toString(), again.success)
            assertEquals(2, store.handshakes())
            assertEquals(2, store.uploads().size)
            assertEquals(resource, build.symbolsResource())

            // With ndk_enabled turned off the task still succeeds but makes no handshake, so the
            // count stays two.
            build.file("src/main/embrace-config.json", """{"app_id": "abcde", "api_token": "tokentoken", "ndk_enabled": false}""")
            assertTrue(build.run("ndkUploadTaskRelease").success)
            assertEquals(2, store.handshakes())
        }
    }

    @Test
    fun `a Unity project takes its symbols from the Unity export, or from the archive the config names`() {
        SymbolStoreStandIn().use { store ->
            val build = SampleBuild()
            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.disableCollectBuildData=true")
            // SampleBuild's default config has no ndk_enabled; the Unity symbols folder alone is
            // enough to upload.
            build.file("unityLibrary/symbols/armeabi-v7a/libmain.so", "unity main")
            assertTrue(build.run("ndkUploadTaskRelease").success)
            assertEquals(listOf("armeabi-v7a/libmain.so"), store.uploads())

            build.file("src/main/embrace-config.json", """{"app_id": "abcde", "api_token": "tokentoken", "unity": {"symbols_archive_name": "game.symbols.zip"}}""")
            ZipOutputStream(File(build.dir, "game.symbols.zip").outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("arm64-v8a/libil2cpp.so"))
                zip.write("il2cpp code".toByteArray())
            }
            assertTrue(build.run("ndkUploadTaskRelease").success)
            // Checked with contains because the store still holds libmain.so from the first run.
            assertTrue(store.uploads().toString(), store.uploads().contains("arm64-v8a/libil2cpp.so"))
            assertTrue(build.symbolsResource().contains(sha1("il2cpp code")))
        }
    }
}
