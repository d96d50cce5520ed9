/*
 * Turns failures from bytecode the transform cannot read into a SwazzlerException that blames
 * multi-release JAR handling. A failure matches if it reports an unsupported class file major
 * version or a record needing a newer ASM.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

class MoshiIssue : KnownIssueListener() {

    override val name: String = "Moshi MultiRelease-jar Issue"

    /**
     * KnownIssuesBuildService stops at the first matching listener, so text matching both this and
     * IronSourceIssue goes to whichever was registered first.
     */
    override fun isKnownIssue(failure: String): Boolean =
        failure.contains("Unsupported class file major version", ignoreCase = true) ||
            failure.contains("Record requires ASM", ignoreCase = true)

    override fun performAction() {
        // Appends originalStacktrace, which callers set beforehand.
        throw SwazzlerException(
            "AGP was unable to transform all jars correctly. " +
                "This can be caused by a bug in older versions of AGP where multi-release JARs are handled incorrectly.\n" +
                "Refer to https://issuetracker.google.com/issues/159151549 or " +
                "https://issuetracker.google.com/issues/206655905" + "\n" +
                "Please follow any of these suggestions:\n" +
                "\t- upgrade Android Gradle Plugin to version 7.1.2 or greater. See https://developer.android.com/studio/releases/gradle-plugin#7-1-0 for release notes\n" +
                "\t- find any library that usees multi-release JARs and downgrade it to an older version if possible\n" +
                "Stacktrace:\n$originalStacktrace",
        )
    }
}
