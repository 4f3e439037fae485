package app.rosa.assistant

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.rosa.assistant.data.PreferencesRepository
import app.rosa.assistant.data.dataStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Runs the app from MainActivity against a MockWebServer that plays the Rosa server. */
abstract class RosaTestSupport {
    @get:Rule val compose = createEmptyComposeRule()
    val app: RosaApp get() = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()

    /** Bodies of the /api/chat requests, in order. */
    val chats = CopyOnWriteArrayList<JSONObject>()
    var chatReply: (JSONObject) -> MockResponse = { ok("""{"reply":"Antwort auf ${it.getString("message")}"}""") }
    var health = """{"ok":true,"version":"1.0","mode":"live"}"""
    var config = """{"greeting":{"de":"Guten Tag!","en":"Good day!"},"presets":[
        {"slug":"phone","icon":"phone","title":{"de":"Telefon","en":"Phone"},"subtitle":{"de":"Anrufen","en":"Calling"}}]}"""

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/health" -> ok(health)
                "/api/config" -> ok(config)
                "/api/chat" -> JSONObject(request.body.readUtf8()).also { chats += it }.let(chatReply)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After fun clearPrefs() {
        runBlocking { app.dataStore.edit { it.clear() } }
        server.shutdown()
    }

    fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** Saves the settings through the app's own repository, then starts MainActivity. */
    fun launch(onboarded: Boolean = true, setup: suspend PreferencesRepository.() -> Unit = {}): ActivityScenario<MainActivity> {
        runBlocking {
            app.prefs.setServerUrl(server.url("/").toString())
            app.prefs.setOnboarded(onboarded)
            app.prefs.setup()
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }
}
