/*
 * An upload task that, on each run, empties its resource output folder and hashes every .so file
 * in each architecture folder. It then asks the symbol store in a handshake which of those it
 * lacks, compresses and uploads just those, and writes the hashes as a string resource.
 * findSymbols feeds both the handshake, which gets hashes only, and the upload, which gets files,
 * keyed by arch and then by library. With NDK off, only the emptied resource folder remains. When
 * the handshake fails nothing is uploaded, but the resource is still written.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.PostJsonParams
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.ResourcesGenerator
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjector
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor
import java.io.File
import java.security.MessageDigest
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

/**
 * Uploads the native symbols (one folder per architecture holding `.so` files) that the symbol
 * store does not hold yet, and writes a resource naming each library's hash.
 */
open class NdkUploadTask : GradleUploadTask(), ResourcesGenerator {
    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    @get:OutputDirectory
    override val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    @get:InputFiles
    @get:Optional
    val architecturesDirectory: DirectoryProperty = objects.directoryProperty()

    @get:Internal
    val compressedSymbolsDirectory: DirectoryProperty = objects.directoryProperty()

    override fun onRun() {
        // The folder is wiped before the NDK check, so a previous run's resource never survives,
        // even after NDK is turned off.
        val resDir = generatedEmbraceResourcesDirectory.asFile.get()
        resDir.deleteRecursively()
        resDir.mkdirs()
        if (!ndkEnabled.get()) {
            logger.info("NDK support is off: no symbols are uploaded.")
            return
        }
        val symbols = findSymbols()
        // An empty result is not fatal: the handshake is still sent with empty archs, and an empty
        // map is written to the resource.
        if (symbols.isEmpty()) {
            logger.warn("No native symbols were found in ${architecturesDirectory.orNull?.asFile}")
        }
        // Drops the File from each pair, for example to {"arm64-v8a": {"libfoo.so": "<sha1>"}}.
        // This same map goes to the server and into the resource.
        val hashes = symbols.mapValues { (_, libs) -> libs.mapValues { it.value.second } }
        val requested = handshake(hashes)
        // null means the handshake failed. A successful handshake with an empty map simply asks
        // for nothing.
        if (requested != null) {
            upload(symbols, requested)
        }
        // The JSON of every local hash is stored as the string emb_ndk_symbols in
        // values/embrace_ndk_symbols.xml, whether or not anything was uploaded.
        ResourceInjector.writeValuesFile(
            File(resDir, "values/embrace_ndk_symbols.xml"),
            listOf(ResourceInjector.string("emb_ndk_symbols", dependencyInjectionProvider.get().gson.toJson(hashes)))
        )
    }

    /**
     * Arch, then library name, to the file and its hash.
     */
    private fun findSymbols(): Map<String, Map<String, Pair<File, String>>> {
        // An unset or absent folder yields an empty map.
        val archsDir = architecturesDirectory.orNull?.asFile ?: return emptyMap()
        // Arch folders and libraries are sorted by name, so the map, and the JSON built from it,
        // keep the same order on every run. listFiles returns null for an unreadable folder, which
        // is treated as empty. Arch folders without any .so file are dropped.
        return (archsDir.listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }.associate { arch ->
            arch.name to (arch.listFiles() ?: emptyArray()).filter { it.isFile && it.name.endsWith(".so") }
                .sortedBy { it.name }.associate { it.name to (it to sha1(it)) }
        }.filterValues { it.isNotEmpty() }
    }

    /**
     * Asks the symbol store which symbols it lacks; null when it can't be asked.
     */
    private fun handshake(hashes: Map<String, Map<String, String>>): Map<String, List<String>>? {
        val provider = dependencyInjectionProvider.get()
        val request = mapOf(
            "app_id" to appId.get(),
            "api_token" to apiToken.get(),
            "build_id" to buildId.get(),
            "archs" to hashes
        )
        return when (val result = provider.networkService.postJson(
            PostJsonParams(EmbraceEndpoint.NDK_HANDSHAKE, provider.gson.toJson(request))
        )) {
            is HttpCallResult.Success ->
                provider.gson.fromJson(result.body ?: "{}", NdkUploadHandshakeResponse::class.java)?.symbols ?: emptyMap()
            else -> {
                // Every non-success result is logged and turned into null.
                logCallResult(result, "NDK handshake")
                null
            }
        }
    }

    private fun upload(symbols: Map<String, Map<String, Pair<File, String>>>, requested: Map<String, List<String>>) {
        val compressor = ZstdFileCompressor(buildReporter)
        val networkService = dependencyInjectionProvider.get().networkService
        for ((arch, libs) in requested) {
            for (lib in libs) {
                // A library the server asks for but that was not found locally is skipped.
                val file = symbols[arch]?.get(lib)?.first ?: continue
                // A failed compression returns null and skips that library. Compressed files are
                // written to compressedSymbolsDirectory/<arch>.
                val compressed = compressor.compress(file, compressedSymbolsDirectory.dir(arch).get().asFile.path) ?: continue
                // Each file is sent under the name arch/lib within the same build id as the
                // handshake.
                val result = networkService.uploadFile(
                    UploadFileParams(EmbraceEndpoint.NDK, appId.get(), apiToken.get(), compressed, "$arch/$lib", buildId.get())
                )
                // A failed upload is only logged, and the loop goes on with the next library.
                logCallResult(result, "Upload of symbols $arch/$lib")
            }
        }
    }

    /**
     * Reads the whole file into memory. Each byte is formatted as two lowercase hex digits, so the
     * digest becomes a 40-character string.
     */
    private fun sha1(file: File): String =
        MessageDigest.getInstance("SHA-1").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
