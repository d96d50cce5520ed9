/*
 * The kinds of app project that ProjectTypeVerifier tells apart.
 */
package io.embrace.android.gradle.swazzler.util

enum class ProjectType {
    UNITY,
    NATIVE,
    OTHER
}
