/*
 * Puts the current time behind an interface; SystemClock reads it from the system.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * The time, in milliseconds since the epoch.
 */
interface Clock {
    fun now(): Long
}

class SystemClock : Clock {
    override fun now(): Long = System.currentTimeMillis()
}
