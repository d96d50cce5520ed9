package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Represents a swazzle directive.
 *
 * This class wraps a raw swazzle configuration map. It allows Swazzler to compare different directives,
 * and manage them together in a Set format. It does not implement validation of the contents of the directive.
 *
 * @property directive the map representation of the swazzle configuration.
 */
data class SwazzleDirective(val directive: Map<String, Any>)
