/*
 * Compresses the file in originalFile with a FileCompressor and writes the result into the parent
 * directory of the compressedFile path. onRun wraps every exception in a TaskException. A Zstd
 * compressor is the default, and setFileCompressor can replace it before the task runs.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.SkipWhenEmpty;

/**
 * Compresses the original file into the directory of the compressed file.
 */
public class FileCompressionTask extends GradleTask {
    private static final Logger logger = Logger.newLogger(FileCompressionTask.class);
    /**
     * Created in the field initializer, so it uses the build reporter that is available when the
     * task is constructed.
     */
    private FileCompressor fileCompressor = new ZstdFileCompressor(getBuildReporter());
    private final RegularFileProperty originalFile = getObjects().fileProperty();
    private final RegularFileProperty compressedFile = getObjects().fileProperty();

    @Override
    public void onRun() {
        try {
            logger.info("Starting file compression task");
            // get() throws if no original file was set, and that exception is wrapped below.
            compressFile(getOriginalFile().getAsFile().get());
        } catch (Exception e) {
            throw new TaskException("Failed compressing artifact.", e);
        }
    }

    private void compressFile(File inputFile) {
        // Only the directory is passed on, so the compressor chooses the output name inside it.
        String outputDir = compressedFile.getAsFile().get().getParent();
        File compressedFile = fileCompressor.compress(inputFile, outputDir);

        // A null result counts as failure. Because this runs inside onRun's try, it is wrapped
        // again as "Failed compressing artifact."
        if (compressedFile == null) {
            throw new TaskException("Error while compressing file");
        }

        logger.info("File successfully compressed.");
    }

    public void setFileCompressor(FileCompressor fileCompressor) {
        this.fileCompressor = fileCompressor;
    }

    /**
     * SkipWhenEmpty lets Gradle skip the task when the input has no files.
     */
    @InputFiles
    @SkipWhenEmpty
    public RegularFileProperty getOriginalFile() {
        return originalFile;
    }

    @OutputFile
    public RegularFileProperty getCompressedFile() {
        return compressedFile;
    }
}
