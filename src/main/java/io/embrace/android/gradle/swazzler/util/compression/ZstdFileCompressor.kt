/*
 * Compresses one file with Zstandard into a target directory, keeping the input file's name.
 * compress first ensures the directory exists through createOutputDir, then streams the input
 * through a ZstdOutputStream in 16 KiB chunks and returns the new file. On an IOException it logs
 * the error, reports it to the BuildReporter held in the Property, and returns null.
 */
package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import org.gradle.api.provider.Property

class ZstdFileCompressor(
    private val buildReporterProperty: Property<BuildReporter>,
) : FileCompressor {
    private val logger: Logger<ZstdFileCompressor> =
        Logger.newLogger(
            ZstdFileCompressor::class.java,
        )

    override fun compress(
        inputFile: File,
        outputDirPath: String,
    ): File? {
        logger.debug("About to compress file=${inputFile.path} into=$outputDirPath")
        val outputDir = createOutputDir(outputDirPath)
        // A file with the same name already in outputDir is truncated and replaced by
        // FileOutputStream.
        val outputFile = File(outputDir, inputFile.name)
        try {
            ZstdOutputStream(FileOutputStream(outputFile)).use { outStream ->
                FileInputStream(inputFile).use { inStream ->
                    val buffer = ByteArray(16 * 1024)
                    var n = 0
                    // The loop ends only when read returns -1 at end of stream.
                    while (inStream.read(buffer).also { n = it } > -1) {
                        outStream.write(buffer, 0, n)
                    }
                    logger.debug("File successfully compressed into: $outputDirPath.")
                    // Returning here closes the input and then the Zstd stream, which finishes the
                    // compressed frame.
                    return outputFile
                }
            }
        } catch (e: IOException) {
            logger.error("File Compression Error.", e)
            buildReporterProperty.get().onException(e)
            return null
        }
    }

    private fun createOutputDir(outputDirPath: String): File {
        val outputDir = File(outputDirPath)
        if (!outputDir.exists()) {
            logger.debug("Output directory with path=${outputDir.path} does not exist, will make dirs.")
            // If mkdirs does not create the directory, opening outputFile throws and the catch
            // below handles it.
            outputDir.mkdirs()
        } else {
            logger.debug("Output directory with path=${outputDir.path} already exists.")
        }
        return outputDir
    }
}
