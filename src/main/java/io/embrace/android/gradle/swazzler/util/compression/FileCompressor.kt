/*
 * A compression step behind an interface; callers treat a null result as failure.
 */
package io.embrace.android.gradle.swazzler.util.compression

import java.io.File

interface FileCompressor {
    /**
     * Compresses [inputFile] into the folder [outputDirPath]; null when it fails.
     */
    fun compress(inputFile: File, outputDirPath: String): File?
}
