/*
 * Shared base for the Robolectric UI tests. Each test gets an empty Compose rule and a fresh
 * MockWebServer whose dispatcher answers health, config, chat and crash from mutable fields, which
 * a test can change before the app asks. Tests call launch to save settings and open MainActivity,
 * then drive the UI by visible text, often read from the app's string resources in the saved
 * language. tearDown closes every activity, clears the DataStore and deletes the conversation
 * file, so no state carries into the next test.
 */
package app.rosa.assistant

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.rosa.assistant.data.PreferencesRepository
import app.rosa.assistant.data.dataStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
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
    val conversationFile get() = File(app.filesDir, "conversation.json")
    /**
     * Every started scenario is kept so that tearDown closes it, including ones a test does not
     * hold on to.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Bodies of the /api/chat requests, in order. */
    val chats = CopyOnWriteArrayList<JSONObject>()
    /**
     * These lists take appends from the server's dispatcher thread while the test thread reads
     * them.
     */
    val crashes = CopyOnWriteArrayList<JSONObject>()
    /**
     * The default reply echoes the message: a chat with message "Hallo" gets the reply "Antwort
     * auf Hallo", which tests then wait for.
     */
    var chatReply: (JSONObject) -> MockResponse = { ok("""{"reply":"Antwort auf ${it.getString("message")}"}""") }
    var health = """{"ok":true,"version":"1.0","mode":"live"}"""
    /**
     * Applies only to the health body, so a test can watch a server check while it is still
     * running.
     */
    var healthDelayMs = 0L
    var config = """{"greeting":{"de":"Guten Tag!","en":"Good day!"},"presets":[
        {"slug":"phone","icon":"phone","title":{"de":"Telefon","en":"Phone"},"subtitle":{"de":"Anrufen","en":"Calling"}}]}"""

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/health" -> ok(health).setBodyDelay(healthDelayMs, TimeUnit.MILLISECONDS)
                "/api/config" -> ok(config)
                "/api/chat" -> JSONObject(request.body.readUtf8()).also { chats += it }.let(chatReply)
                "/api/crash" -> MockResponse().setResponseCode(204).also { crashes += JSONObject(request.body.readUtf8()) }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        // Clearing the whole store undoes every setting that launch or a test wrote.
        runBlocking { app.dataStore.edit { it.clear() } }
        conversationFile.delete()
        server.shutdown()
    }

    fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** Saves the settings through the app's own repository, then starts MainActivity. */
    fun launch(onboarded: Boolean = true, setup: suspend PreferencesRepository.() -> Unit = {}): ActivityScenario<MainActivity> {
        runBlocking {
            app.prefs.setServerUrl(server.url("/").toString())
            // The mock server's URL is saved before setup runs, so a setup block that calls
            // setServerUrl overrides it.
            app.prefs.setOnboarded(onboarded)
            app.prefs.setup()
        }
        return start()
    }

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** A string in the language the app is set to. */
    fun str(id: Int, vararg args: Any): String =
        app.withLocale(runBlocking { app.prefs.prefs.first().language }).getString(id, *args)

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a condition outside the UI, letting the main looper run meanwhile. */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Clicks the node with [text]; [scroll] first scrolls it into view. */
    fun click(text: String, scroll: Boolean = false) {
        waitFor(text)
        val node = compose.onNodeWithText(text)
        if (scroll) node.performScrollTo()
        node.performClick()
        compose.waitForIdle()
    }

    fun clickLabel(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    /** Types [message] in the typing mode of home and sends it. */
    fun send(message: String) {
        // Switches home to typing mode only when the type hint is not shown, so repeated sends
        // stay in typing mode.
        if (gone(str(R.string.home_type_hint))) click(str(R.string.home_type_instead))
        compose.onNode(hasSetTextAction()).performTextReplacement(message)
        clickLabel(str(R.string.cd_send))
    }

    fun openSettings() = clickLabel(str(R.string.cd_open_settings))
}
