/*
 * Writes the values resource the SDK reads at run time. writeBuildInfoFile builds one escaped
 * entry per setting and hands them to writeValuesFile, which wraps them in a resources element and
 * overwrites the file. The entries are app id, build id, the NDK flag as a bool and build type,
 * followed by flavor and SDK config when present.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import java.io.File
import java.io.IOException

private const val BUILD_INFO_FILE = "values/embrace_build_info.xml"

/**
 * Writes the build info that the SDK reads at run time as an Android values resource.
 */
class ResourceInjector {

    interface Configuration {
        val appId: String
        val ndkEnabled: Boolean
        val sdkConfig: String?
        val buildTypeName: String
        val flavorName: String?
        val buildId: String
    }

    /**
     * Writes `values/embrace_build_info.xml` under [resDirectory], replacing what was there.
     */
    @Throws(IOException::class)
    fun writeBuildInfoFile(resDirectory: File, configuration: Configuration): File {
        val entries = mutableListOf(
            string("emb_app_id", configuration.appId),
            string("emb_build_id", configuration.buildId),
            "<bool name=\"emb_ndk_enabled\">${configuration.ndkEnabled}</bool>",
            string("emb_build_type", configuration.buildTypeName)
        )
        // An empty flavor is treated like a missing one and gets no entry; an empty sdkConfig,
        // unlike a null one, still gets an entry.
        configuration.flavorName?.takeIf { it.isNotEmpty() }?.let { entries.add(string("emb_build_flavor", it)) }
        configuration.sdkConfig?.let { entries.add(string("emb_sdk_config", it)) }
        return writeValuesFile(File(resDirectory, BUILD_INFO_FILE), entries)
    }

    companion object {
        /**
         * Writes an Android values resource file holding [entries], replacing what was there.
         */
        @Throws(IOException::class)
        fun writeValuesFile(file: File, entries: List<String>): File {
            // The parent folder is created when missing; if it is not a folder and can't be made,
            // the write stops with an IOException.
            if (!file.parentFile.isDirectory && !file.parentFile.mkdirs()) {
                throw IOException("Unable to create ${file.parentFile}")
            }
            file.writeText(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" +
                    entries.joinToString("\n") { "    $it" } + "\n</resources>\n"
            )
            return file
        }

        /**
         * A string resource, with XML escaping and then Android's own escaping of backslashes and
         * quotes.
         */
        fun string(name: String, value: String): String {
            // Ampersands are replaced first so the & of the added &lt; and &gt; isn't escaped
            // again, and backslashes before quotes so a backslash put before a quote isn't
            // doubled: Tom's <x> becomes Tom\'s &lt;x&gt;.
            val escaped = value
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
            return "<string name=\"$name\" translatable=\"false\">$escaped</string>"
        }
    }
}
