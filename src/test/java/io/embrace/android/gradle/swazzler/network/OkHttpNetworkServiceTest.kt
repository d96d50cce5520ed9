/*
 * Calls OkHttpNetworkService against real HTTP endpoints: the local store from SymbolStoreStandIn,
 * a closed loopback port, and a JDK HttpServer that answers with a chosen status. Each outcome is
 * checked by its HttpCallResult subtype. Success means the call was accepted, Failure carries the
 * status code and a message, and Error means no response arrived.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.SymbolStoreStandIn
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import java.io.File
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpNetworkServiceTest {
    /**
     * Fixed content, so the copy the store keeps can be compared against it after the upload.
     */
    private val file = File.createTempFile("upload", ".txt").apply { writeText("content") }

    /**
     * Only the app id varies between calls; an empty one makes the store refuse the upload.
     */
    private fun params(appId: String) = UploadFileParams(EmbraceEndpoint.PROGUARD, appId, "token", file, "mapping.txt", "B1")

    @Test
    fun `success, HTTP failure and I-O error`() {
        SymbolStoreStandIn().use { store ->
            val service = OkHttpNetworkService(OkHttpClient(), store.baseUrl)
            assertTrue(service.uploadFile(params("app01")) is HttpCallResult.Success)
            // The store files each upload under app id, build id, endpoint and file name, here
            // app01/B1/proguard/mapping.txt.
            assertEquals("content", File(store.dir, "app01/B1/proguard/mapping.txt").readText())

            val failure = service.uploadFile(params(""))
            assertEquals(400, (failure as HttpCallResult.Failure).code)
            // On a 400 response, the store's own reason comes back as errorMessage.
            assertEquals("app id and API token are required", failure.errorMessage)

            assertTrue(service.postJson(PostJsonParams(EmbraceEndpoint.BUILD_DATA, "{\"id\":\"x\"}")) is HttpCallResult.Success)
        }
        // Port 1 on loopback normally has no listener, so both calls end as Error rather than
        // Failure.
        val closed = OkHttpNetworkService(OkHttpClient(), "http://127.0.0.1:1")
        assertTrue(closed.uploadFile(params("app01")) is HttpCallResult.Error)
        assertTrue(closed.postJson(PostJsonParams(EmbraceEndpoint.BUILD_DATA, "{}")) is HttpCallResult.Error)
    }

    @Test
    fun `a refused token or app id gets the plugin's message`() {
        val server = com.sun.net.httpserver.HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler reads this on every request, so changing it between calls switches the reply
        // status without restarting the server.
        var code = 401
        server.createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
        try {
            val service = OkHttpNetworkService(OkHttpClient(), "http://127.0.0.1:${server.address.port}")
            // A 401 maps to the plugin's invalid-token message, and the 403 below maps to its
            // invalid-app-id message.
            assertEquals(
                PluginErrorMessages.getInvalidApiTokenError("app01", "token"),
                (service.uploadFile(params("app01")) as HttpCallResult.Failure).errorMessage
            )
            code = 403
            assertEquals(
                PluginErrorMessages.getInvalidAppIdError("app01"),
                (service.uploadFile(params("app01")) as HttpCallResult.Failure).errorMessage
            )
        } finally {
            // Runs in finally, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }
}
