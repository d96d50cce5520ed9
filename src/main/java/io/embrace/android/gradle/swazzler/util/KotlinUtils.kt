package io.embrace.android.gradle.swazzler.util

/**
 * Mimics checkNotNull in Kotlin stdlib.
 *
 * Determines whether [underValidation] is null if it's nullable. Throws a NullPointerException
 * if null, or does a smartcast on the value if it's not null.
 *
 * Allows specification of a custom error message for the NullPointerException.
 */
internal fun <T> checkNotNull(underValidation: T?, customErrorMessage: String = ""): T =
    underValidation ?: throw NullPointerException(customErrorMessage)
