/*
 * Checks that BuildIdProviderBuildService hands out a single build id per variant when several
 * tasks ask for it at once for the first time. Four pool threads meet at a CyclicBarrier so their
 * calls overlap. The overridden initializer sleeps, so all of them are inside first-time setup
 * together.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import java.util.concurrent.Callable
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import org.gradle.api.services.BuildServiceParameters
import org.junit.Assert.assertEquals
import org.junit.Test

class BuildIdProviderBuildServiceTest {

    @Test
    fun `tasks asking at once for the first time get one build id`() {
        // Sets up logging once before the threads start.
        DefaultBuildIdProvider()
        val service = object : BuildIdProviderBuildService() {
            override fun getParameters(): BuildServiceParameters.None = throw UnsupportedOperationException()

            override fun initializeDelegateBuildIdProvider(): DefaultBuildIdProvider {
                Thread.sleep(100)
                return super.initializeDelegateBuildIdProvider()
            }
        }
        val barrier = CyclicBarrier(4)
        val pool = Executors.newFixedThreadPool(4)
        val ids = (1..4).map {
            pool.submit(Callable { barrier.await(); service.getBuildIdFor("release") })
        }.map { it.get() }
        pool.shutdown()

        // One distinct value among the four results, which also equals the stored id for release,
        // means only one id was ever created.
        assertEquals(ids.toString(), 1, ids.toSet().size)
        assertEquals(ids.first(), service.getAllBuildIds()["release"])
    }
}
