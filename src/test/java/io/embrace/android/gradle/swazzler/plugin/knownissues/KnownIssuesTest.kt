/*
 * Checks that known build failures become a SwazzlerException carrying advice in three ways:
 * through KnownIssuesAction on a finished build, through KnownIssuesBuildService fed task-finish
 * events, and in a real Gradle 7.6 build on the legacy transform. Messages are matched on a
 * failure's root cause, and the thrown message ends with that cause under a Stacktrace heading.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.proxy
import org.gradle.BuildResult
import org.gradle.api.provider.ListProperty
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskFailureResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KnownIssuesTest {

    /**
     * The outer exception's message is only wrapper, so a match must come from the nested
     * IllegalStateException, the root cause.
     */
    private fun failure(message: String) = BuildResult(null, RuntimeException("wrapper", IllegalStateException(message)))

    @Test
    fun `a failure whose root cause matches an issue fails with that issue's advice`() {
        val action = KnownIssuesAction(MoshiIssue(), IronSourceIssue())
        val moshi = assertThrows(SwazzlerException::class.java) { action.execute(failure("Unsupported class file major version 61")) }
        assertTrue(moshi.message!!.contains("multi-release JARs"))
        assertTrue(moshi.message!!.endsWith("Stacktrace:\nUnsupported class file major version 61"))

        val ironSource = assertThrows(SwazzlerException::class.java) {
            action.execute(failure("Type com.ironsource.mediationsdk.a actually defines class com.ironsource.mediationsdk.A"))
        }
        assertTrue(ironSource.message!!.contains("encodeExtractedFileNames = true"))

        // Neither an unmatched failure nor a result with no failure throws.
        action.execute(failure("Some other failure"))
        action.execute(BuildResult(null, null))
    }

    @Test
    fun `the build service acts at the build's end on the first known issue its failed tasks showed`() {
        // Parameters are faked with proxies: every method returns null except the list property's
        // get, which yields the two issue types to look for.
        val service = object : KnownIssuesBuildService() {
            override fun getParameters() = proxy(Params::class.java) {
                proxy(ListProperty::class.java) { name -> if (name == "get") listOf(KnownIssueType.MOSHI, KnownIssueType.IRONSOURCE) else null }
            }
        }
        val failure = proxy(org.gradle.tooling.Failure::class.java) { if (it == "getDescription") "Record requires ASM8" else null }
        val result = proxy(TaskFailureResult::class.java) { if (it == "getFailures") listOf(failure) else null }
        service.onFinish(proxy(FinishEvent::class.java) { if (it == "getResult") result else null })
        // onFinish only records the failure; the exception surfaces when the service is closed at
        // the build's end.
        val thrown = assertThrows(SwazzlerException::class.java) { service.close() }
        assertTrue(thrown.message!!.contains("Stacktrace:\nRecord requires ASM8"))
    }

    @Test
    fun `with the legacy transform, a build that fails on a known issue reports it once, with the plugin's advice`() {
        val build = SampleBuild(
            extra = "tasks.register('failing') { doLast { throw new GradleException('Type com.ironsource.mediationsdk.M is defined multiple times') } }"
        )
        build.properties("embrace.useAsmTransformApi=false", "embrace.disableCollectBuildData=true")
        val result = build.run("failing", gradleVersion = "7.6")
        assertFalse(result.success)
        // Splitting on the message and subtracting one counts its occurrences: one report gives
        // two pieces, so a repeated report gives three and fails.
        assertEquals(result.output, 1, result.output.split("Known issue=IronSource Mediation SDK Issue has been detected").size - 1)
        assertTrue(result.output, result.output.contains("Unable to transform all jars correctly"))
    }
}
