package app.rosa.assistant

import android.app.Application
import app.rosa.assistant.data.ConversationStore
import app.rosa.assistant.data.PreferencesRepository
import app.rosa.assistant.data.RosaApi
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class RosaApp : Application() {
    lateinit var prefs: PreferencesRepository
        private set
    lateinit var conversations: ConversationStore
        private set
    lateinit var api: RosaApi
        private set

    /** Server URL captured synchronously at startup so a dying process can still post a
     *  crash report. */
    @Volatile var currentServerUrl: String = "https://rosa.example"

    override fun onCreate() {
        super.onCreate()
        prefs = PreferencesRepository(this)
        conversations = ConversationStore(this)
        // Synchronous first read so the crash reporter has a URL before any coroutine runs.
        currentServerUrl = runBlocking { prefs.prefs.first().serverUrl }
        // The lambda is read each time it is called, so later writes to currentServerUrl reach the
        // client without rebuilding it.
        api = RosaApi { currentServerUrl }
        installCrashReporter()
    }

    /** Last-resort crash net: POST the uncaught stack to /api/crash, then hand off to the
     *  previous handler. */
    private fun installCrashReporter() {
        // Captured before replacing it. It may be null, and then nothing runs after the report.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                // Send on a separate thread and wait only a bounded time for it, so the
                // hand-off to the previous handler is delayed by at most a few seconds.
                val body = JSONObject()
                    .put("where", "uncaught:" + ex.javaClass.simpleName)
                    .put("message", ex.message ?: "")
                    .put("stack", sw.toString())
                    .toString()
                // Copied once so the sender thread posts to the URL held at crash time.
                val serverUrl = currentServerUrl
                val sender = Thread {
                    try {
                        val conn = URL(serverUrl.trimEnd('/') + "/api/crash")
                            .openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.connectTimeout = 4000
                        conn.readTimeout = 4000
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.outputStream.use { it.write(body.toByteArray()) }
                        // Reading responseCode makes the request complete. Writing the body alone
                        // may not send it.
                        conn.responseCode
                        conn.disconnect()
                    } catch (_: Throwable) { /* best effort */ }
                }
                sender.start()
                // Connect and read timeouts can add up to 8000 ms, so this join is what caps the
                // wait.
                sender.join(4500)  // hard cap on how long the send may delay the hand-off
            } catch (_: Throwable) {
                // best effort — never mask the original crash
            }
            // Outside the try, so the previous handler still runs when reporting throws.
            previous?.uncaughtException(thread, ex)
        }
    }
}
