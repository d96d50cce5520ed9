/*
 * Builds an identifier from a random UUID; Locale.ROOT keeps the upper-casing the same whatever
 * the default locale.
 */
package io.embrace.android.gradle.swazzler.util

import java.util.Locale
import java.util.UUID

object UuidUtils {
    /**
     * A random UUID as 32 upper-case hex digits, without dashes.
     */
    @JvmStatic
    fun generateEmbraceUuid(): String = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)
}
