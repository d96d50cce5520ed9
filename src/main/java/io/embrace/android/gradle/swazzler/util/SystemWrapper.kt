/*
 * Reads JVM system properties and environment variables through instance methods, so callers get
 * null instead of an exception when a lookup is refused.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger

/**
 * An abstraction wrapper around static methods in java.lang.System.
 */
internal class SystemWrapper {
    private val logger = Logger.newLogger(SystemWrapper::class.java)

    fun getProperty(key: String): String? {
        try {
            return System.getProperty(key)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $key", e)
        } catch (e: IllegalArgumentException) {
            logger.debug("IllegalArgumentException thrown while trying to get system property $key", e)
        }

        // Reached only after a lookup threw; a missing key also yields null, so callers can't tell
        // the two cases apart.
        return null
    }

    fun getenv(name: String): String? {
        try {
            return System.getenv(name)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $name", e)
        }

        return null
    }
}
