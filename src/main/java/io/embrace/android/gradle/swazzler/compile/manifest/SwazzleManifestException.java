/*
 * Checked exception thrown by the directive parsers; its message names the field or directive that
 * failed.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * A swazzle directive that can't be read.
 */
public class SwazzleManifestException extends Exception {
    public SwazzleManifestException(String message) {
        super(message);
    }
}
