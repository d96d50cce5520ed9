/*
 * Records checkpoint values in an insertion-ordered map and, after each change, rewrites the whole
 * map as JSON to a file in the given root directory. setProperty keeps one string per key, and
 * addPropertyItem appends to a list per key. Both go through writeToDisk to DiskWriter, so after a
 * successful write the file holds every value recorded so far.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import java.io.FileWriter
import java.io.IOException
import org.gradle.api.file.Directory

class DefaultTestCheckpoints(rootProjectDir: Directory) : SwazzlerTestCheckPoints {

    companion object {
        const val FILE_NAME: String = "test_checkpoints.txt"
    }

    @VisibleForTesting
    var results: MutableMap<String, Any> = mutableMapOf()
        private set
    private val outputFile: File = File(rootProjectDir.asFile, FILE_NAME)

    override fun setProperty(key: String, value: String) {
        results[key] = value
        writeToDisk()
    }

    override fun addPropertyItem(key: String, value: String) {
        @Suppress("UNCHECKED_CAST")
        (results.computeIfAbsent(key) { mutableListOf<String>() } as MutableList<String>).add(value)
        writeToDisk()
    }

    private fun writeToDisk() {
        DiskWriter.write(results, outputFile)
    }

    object DiskWriter {
        fun write(info: Map<String, Any>, outputFile: File) {
            val contents = Gson().toJson(info)
            try {
                val writer = FileWriter(outputFile)
                writer.write(contents)
                writer.close()
            } catch (e: IOException) {
                Logger
                    .newLogger(DiskWriter::class.java)
                    .error("Exception for file: ${outputFile.absolutePath}", e)
                e.printStackTrace()
            }
        }
    }
}
