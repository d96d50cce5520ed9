/*
 * Routes the plugin's messages to Gradle's logger for the calling class and adds a tag prefix to
 * each. Once a threshold is set through the companion, debug and info messages at or above it are
 * raised to the lifecycle level. That threshold is one static value that every logger shares.
 */
package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logging

/**
 * The plugin's logger, over Gradle's logging. A message at or above the level set by
 * `embrace.logLevel` is shown at Gradle's lifecycle level (or its own, if higher), so it is seen
 * without `--info` or `--debug`; other messages keep their own Gradle level.
 */
class Logger<T> private constructor(clazz: Class<T>) {
    private val delegate = Logging.getLogger(clazz)

    @JvmOverloads
    fun debug(msg: String, throwable: Throwable? = null) = log(LogLevel.DEBUG, msg, throwable)

    @JvmOverloads
    fun info(msg: String, throwable: Throwable? = null) = log(LogLevel.INFO, msg, throwable)

    @JvmOverloads
    fun warn(msg: String, throwable: Throwable? = null) = log(LogLevel.WARN, msg, throwable)

    @JvmOverloads
    fun error(msg: String, throwable: Throwable? = null) = log(LogLevel.ERROR, msg, throwable)

    private fun log(level: LogLevel, msg: String, throwable: Throwable?) {
        // The threshold is read once, so a value set from another thread cannot change between the
        // null test and the comparison.
        val threshold = embraceLogLevel
        // Gradle orders its levels DEBUG < INFO < LIFECYCLE < WARN < QUIET < ERROR, so only debug
        // and info messages ever move. With the threshold INFO, an info message goes out at
        // LIFECYCLE and a debug message stays at DEBUG.
        val gradleLevel = if (threshold != null && level >= threshold && level < LogLevel.LIFECYCLE) {
            LogLevel.LIFECYCLE
        } else {
            level
        }
        delegate.log(gradleLevel, "[embrace] $msg", throwable)
    }

    companion object {
        @Volatile
        private var embraceLogLevel: LogLevel? = null

        @JvmStatic
        fun <T> newLogger(clazz: Class<T>): Logger<T> = Logger(clazz)

        /**
         * Takes a level name (debug, info, warn or error, in any case); null or an unknown name
         * leaves messages at their own Gradle level.
         */
        @JvmStatic
        fun setEmbraceLogLevel(level: String?) {
            // Any Gradle level name is accepted after trimming, LIFECYCLE and QUIET included; at
            // LIFECYCLE or above, no message is raised.
            embraceLogLevel = LogLevel.values().firstOrNull { it.name.equals(level?.trim(), ignoreCase = true) }
        }
    }
}
