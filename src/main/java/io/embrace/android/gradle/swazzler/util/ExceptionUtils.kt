package io.embrace.android.gradle.swazzler.util

/**
 * Finds very root cause of an exception, powered by a recursion.
 */
public fun Throwable.findRootCause(stacktrace: MutableList<Throwable> = mutableListOf()): Throwable {
  stacktrace.add(this)
  // Stops at a throwable with no cause, or at one whose cause was already visited; for a cycle A
  // -> B -> A this returns B.
  return takeIf { cause == null }
    ?: takeIf { cause!! in stacktrace }
    ?: cause?.findRootCause(stacktrace)
    ?: this
}
