/*
 * Calls three JSON endpoints on a server whose base address is read from the provider on every
 * request, so a changed address applies to the next call. Each public method switches to the IO
 * dispatcher, builds its request and passes it to execute. execute runs the blocking call, turns
 * transport failures and non-success replies into RosaApiException, and parses the body with the
 * shared Json settings.
 */
package app.rosa.assistant.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client for the Rosa server (/api/health, /api/config, /api/chat).
 */
class RosaApi(private val baseUrlProvider: () -> String) {

    /**
     * Unknown response fields are skipped, so extra server fields do not break decoding; null
     * properties are left out of encoded requests, while default values are still sent.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * A reply that stalls longer than 70 seconds fails as an IOException, which execute reports as
     * Network.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun url(path: String): String =
        baseUrlProvider().trimEnd('/') + path

    suspend fun health(): HealthResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url("/api/health")).get().build()
        execute(req) { json.decodeFromString<HealthResponse>(it) }
    }

    suspend fun config(): RemoteConfig = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url("/api/config")).get().build()
        execute(req) { json.decodeFromString<RemoteConfig>(it) }
    }

    internal suspend fun chat(request: ChatRequest): ChatResponse = withContext(Dispatchers.IO) {
        val body = json.encodeToString(ChatRequest.serializer(), request)
            .toRequestBody(jsonMedia)
        val req = Request.Builder().url(url("/api/chat")).post(body).build()
        execute(req) { json.decodeFromString<ChatResponse>(it) }
    }

    private inline fun <T> execute(req: Request, parse: (String) -> T): T {
        val res = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw RosaApiException.Network(e.message ?: "network error")
        } catch (e: IllegalArgumentException) {
            throw RosaApiException.Network("invalid server address")
        }
        res.use {
            // A missing body becomes an empty string, which then fails parsing or error decoding.
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // If the error body is not JSON, fallbacks apply: a 503 gives code "http_503" and
                // is retryable, while a 404 is not.
                val err = runCatching { json.decodeFromString<ErrorResponse>(text) }.getOrNull()
                throw RosaApiException.Server(
                    code = err?.code ?: "http_${it.code}",
                    message = err?.error ?: "HTTP ${it.code}",
                    userMessage = err?.userMessage,
                    retryable = err?.retryable ?: (it.code >= 500),
                )
            }
            // Parse failures also become Network errors, so callers handle a single exception
            // family.
            return try {
                parse(text)
            } catch (e: Exception) {
                throw RosaApiException.Network("unexpected answer from server")
            }
        }
    }
}
