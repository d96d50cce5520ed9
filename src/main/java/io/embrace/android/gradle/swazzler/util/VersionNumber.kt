/*
 * Parses version strings and orders them; compareTo, equals and hashCode agree, so 7.4 and 7.4.0
 * are equal and hash alike.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * A version such as 7.4.2 or 8.0.0-beta01: numeric parts compare as numbers, and a version with a
 * qualifier comes before the same version without one.
 */
class VersionNumber private constructor(
    private val parts: List<Int>,
    private val qualifier: String?,
    private val text: String
) : Comparable<VersionNumber> {

    override fun compareTo(other: VersionNumber): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            // Missing parts count as 0, so 7.4 against 7.4.1 compares 0 with 1 at the third part.
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) {
                return diff
            }
        }
        // With equal numbers, the version lacking a qualifier is greater: 8.0.0 is above
        // 8.0.0-beta01; two qualifiers compare as plain strings.
        return when {
            qualifier == other.qualifier -> 0
            qualifier == null -> 1
            other.qualifier == null -> -1
            else -> qualifier.compareTo(other.qualifier)
        }
    }

    override fun equals(other: Any?) = other is VersionNumber && compareTo(other) == 0

    override fun hashCode() = parts.dropLastWhile { it == 0 }.hashCode() * 31 + qualifier.hashCode()

    override fun toString() = text

    companion object {
        /**
         * An empty or unreadable text parses as 0.0.0.
         */
        @JvmStatic
        fun parse(text: String): VersionNumber {
            val numeric = text.substringBefore('-')
            // Everything after the first dash is the qualifier, so 1.0-a-b gives a-b; a
            // non-numeric part such as the x in 7.x becomes 0.
            val qualifier = text.substringAfter('-', "").ifEmpty { null }
            val parts = numeric.split('.').map { it.toIntOrNull() ?: 0 }
            return VersionNumber(parts, qualifier, text)
        }
    }
}
