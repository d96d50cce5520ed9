/*
 * Checks that OKHTTP3_VERSION_UNSUPPORTED, applied as a whole-string match, accepts OkHttp 3
 * versions below 3.13 and rejects 3.13 onward, 4.x and 5.x prereleases.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.junit.Assert.assertEquals
import org.junit.Test

class VersionRulesTest {
    @Test
    fun `OkHttp 3 before 3_13 gets no module`() {
        val unsupported = listOf("3.0.0", "3.9.1", "3.12.13").filter { OKHTTP3_VERSION_UNSUPPORTED.matcher(it).matches() }
        val supported = listOf("3.13.0", "3.14.9", "4.10.0", "5.0.0-alpha.11").filter { OKHTTP3_VERSION_UNSUPPORTED.matcher(it).matches() }
        assertEquals(listOf("3.0.0", "3.9.1", "3.12.13"), unsupported)
        assertEquals(emptyList<String>(), supported)
    }
}
