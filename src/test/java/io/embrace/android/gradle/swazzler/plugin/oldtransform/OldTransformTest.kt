/*
 * Lists all tasks of a SampleBuild on Gradle 7.6 with the ASM transform API turned off, and checks
 * that the legacy swazzle tasks exist for each variant while no ASM-based task does.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import io.embrace.android.gradle.swazzler.SampleBuild
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OldTransformTest {

    /**
     * On Gradle 7.6: AGP 7.4's transform task uses Gradle API that Gradle 8 removed.
     */
    @Test
    fun `with the ASM API off, the swazzle transform and its rules tasks are registered`() {
        val build = SampleBuild()
        build.properties("embrace.useAsmTransformApi=false")
        val result = build.run("tasks", "--all", gradleVersion = "7.6")
        assertTrue(result.toString(), result.success)
        for (variant in listOf("Debug", "Release")) {
            // Each prefix is joined with the variant, e.g. transformClassesWithSwazzleFor plus
            // Release.
            for (task in listOf("transformClassesWithSwazzleFor", "cleanEmbraceProjectFor", "cleanEmbraceSwazzlingRulesFor", "generateEmbraceSwazzlingRulesFor")) {
                assertTrue(task + variant, result.output.contains(task + variant))
            }
        }
        assertFalse(result.output.contains("ClassesWithAsm"))
    }
}
