/*
 * Runs a sample build end to end and inspects what the plugin reports about it. It reads the build
 * data posted to a local store when the build finishes, and the checkpoints file written when
 * testing checkpoints are on. The report uses short JSON keys, and the assertions tie them to
 * values the test can check elsewhere, such as the build id in the generated resource.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.SampleBuild
import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BuildReportTest {

    @Test
    fun `posts the build data at the end of the build, unless disabled`() {
        val build = SampleBuild()
        SymbolStoreStandIn().use { store ->
            build.properties("embrace.baseUrl=${store.baseUrl}")
            val result = build.run("injectEmbraceResourcesRelease")
            assertTrue(result.toString(), result.success)

            val report = JsonParser.parseString(store.files().single { it.path.contains("build-data") }.readText()).asJsonObject
            assertEquals("8.0.2", report["gv"].asString)
            assertEquals("7.4.2", report["agpv"].asString)
            assertEquals("6.8.3", report["sv"].asString)
            assertTrue(report["cfr"].asBoolean)
            val release = report["v"].asJsonArray.map { it.asJsonObject }.single { it["vn"].asString == "release" }
            assertEquals("abcde", release["aid"].asString)
            val buildInfo = File(build.dir, "build/generated/res/injectEmbraceResourcesRelease/values/embrace_build_info.xml").readText()
            // The reported bid must equal the id written into that variant's build info resource.
            assertTrue(buildInfo, buildInfo.contains(">" + release["bid"].asString + "<"))
            val task = release["t"].asJsonArray.map { it.asJsonObject }.single { it["tn"].asString == "injectEmbraceResources" }
            assertTrue(task["ex"].asBoolean)
            assertTrue(task["fs"].asBoolean)

            build.properties("embrace.baseUrl=${store.baseUrl}", "embrace.disableCollectBuildData=true")
            // --rerun-tasks forces the task to run again, so only the disabled flag can explain
            // why no second build-data file arrives.
            assertTrue(build.run("injectEmbraceResourcesRelease", "--rerun-tasks").success)
            assertEquals(1, store.files().count { it.path.contains("build-data") })
        }
    }

    @Test
    fun `writes the test checkpoints file`() {
        val build = SampleBuild()
        // With testingCheckpoints on, the build writes test_checkpoints.txt in the project
        // directory.
        build.properties("embrace.testingCheckpoints=true")
        assertTrue(build.run("injectEmbraceResourcesRelease").success)
        val checkpoints = JsonParser.parseString(File(build.dir, "test_checkpoints.txt").readText()).asJsonObject
        assertEquals("true", checkpoints["embrace_started"].asString)
        assertEquals("true", checkpoints["embrace_finished"].asString)
        // Each of the three checkpoint lists must name the release injection task.
        for (key in listOf("embrace_task_registered", "embrace_task_configured", "embrace_task_executed")) {
            assertTrue(key, checkpoints[key].asJsonArray.map { it.asString }.contains("injectEmbraceResourcesRelease"))
        }
    }
}
