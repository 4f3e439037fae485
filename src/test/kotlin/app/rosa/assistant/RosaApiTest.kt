/*
 * Checks how RosaApi turns failed health calls into RosaApiException subtypes. It runs against a
 * plain MockWebServer without Android, and the API reads its base URL from a lambda.
 */
package app.rosa.assistant

import app.rosa.assistant.data.RosaApi
import app.rosa.assistant.data.RosaApiException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RosaApiTest {
    private val server = MockWebServer()
    private val api = RosaApi { server.url("/").toString() }

    @After fun stop() = server.shutdown()

    /**
     * Queues one response and returns what health() threw. The cast fails the test if the call
     * succeeded or threw another type.
     */
    private fun failure(response: MockResponse): RosaApiException {
        server.enqueue(response)
        return runCatching { runBlocking { api.health() } }.exceptionOrNull() as RosaApiException
    }

    @Test fun errorBodiesAndUndecodableAnswersMapOntoTheirExceptions() {
        // A 503 with an HTML body gives code http_503, is retryable and has no user message.
        val unavailable = failure(MockResponse().setResponseCode(503).setBody("<html>busy</html>"))
            as RosaApiException.Server
        assertEquals("http_503", unavailable.code)
        assertTrue(unavailable.retryable)
        assertEquals(null, unavailable.userMessage)

        val refused = failure(
            MockResponse().setResponseCode(400)
                .setBody("""{"error":"empty","code":"empty_message","userMessage":"Bitte etwas sagen."}"""),
        ) as RosaApiException.Server
        assertEquals("empty_message", refused.code)
        assertEquals("Bitte etwas sagen.", refused.userMessage)
        assertFalse(refused.retryable)

        // A 200 whose body is not JSON counts as Network, not Server.
        assertTrue(failure(MockResponse().setBody("not json")) is RosaApiException.Network)
    }
}
