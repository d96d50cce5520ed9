/*
 * Base for a recognisable build failure: a subclass matches failure text in isKnownIssue and
 * reacts in performAction, reading the matched text from originalStacktrace.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

/**
 * A known build failure: how to recognise it and what to do about it.
 */
abstract class KnownIssueListener {
    abstract val name: String

    /**
     * The failure text that matched, set before [performAction] runs.
     */
    var originalStacktrace: String? = null

    abstract fun isKnownIssue(failure: String): Boolean

    abstract fun performAction()
}
