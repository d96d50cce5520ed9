/*
 * Turns a build failure that mentions a particular mediation SDK package, or reports that a class
 * file "actually defines class", into a SwazzlerException with advice on class names that differ
 * only in case. KnownIssuesBuildService creates it for the IRONSOURCE type and tests each failed
 * task's description. It stores the matching text in originalStacktrace and calls performAction
 * when the service closes.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

class IronSourceIssue : KnownIssueListener() {

    override val name: String = "IronSource Mediation SDK Issue"

    /**
     * Either substring anywhere in the text counts, ignoring case.
     */
    override fun isKnownIssue(failure: String): Boolean =
        failure.contains("com.ironsource.mediationsdk", ignoreCase = true) ||
            failure.contains("actually defines class", ignoreCase = true)

    override fun performAction() {
        // The exception is thrown to stop the build with this advice; originalStacktrace is
        // appended, so it must be set before this call.
        throw SwazzlerException(
            "Unable to transform all jars correctly. This can be caused by a library defining classes with names " +
                "that only differ in case (e.g. m.class and M.class). Because of this, the build fails because of " +
                "duplicated classes.\n" +
                "Please follow any of these suggestions:\n" +
                "\t- set ASM as your default transform api by upgrading embrace plugin to version 5.3.0 or greater (Recommended)\n" +
                "\t\tIf you already match this requirement and the issue still persists, then check if the following " +
                "property exists in your gradle.properties file. If so, then remove it:\n" +
                "\t\t\tembrace.useAsmTransformApi=false\n" +
                "\t- or add the following configuration to your build.gradle file: " +
                "(https://docs.vendor.example/android/features/build-options/#encodeextractedfilenames-bool)\n" +
                "\t\tswazzler {\n\t\t\tencodeExtractedFileNames = true\n\t\t}\n" +
                "Stacktrace:\n$originalStacktrace",
        )
    }
}
