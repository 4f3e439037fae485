package app.rosa.assistant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rosa.assistant.data.AppLanguage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest : RosaTestSupport() {

    @Test fun typedMessagesGetRepliesAndCarryHistoryLanguageAndNoPreset() {
        launch { setLanguage(AppLanguage.EN); setAutoSpeak(false) }
        send("Hello")
        waitFor("Antwort auf Hello")
        send("How are you")
        waitFor("Antwort auf How are you")
        val second = chats[1]
        assertEquals("How are you", second.getString("message"))
        assertEquals("en", second.getString("language"))
        assertFalse(second.has("preset"))
        val history = second.getJSONArray("history")
        assertEquals(2, history.length())
        assertEquals("user", history.getJSONObject(0).getString("role"))
        assertEquals("Hello", history.getJSONObject(0).getString("content"))
        assertEquals("assistant", history.getJSONObject(1).getString("role"))
    }

    @Test fun helpTilesShowTheGreetingAndToggleTheActivePreset() {
        launch { setAutoSpeak(false) }
        waitFor("Guten Tag!")
        val chip = str(R.string.home_preset_active, "Telefon")
        click("Telefon")
        waitFor(chip)
        click("Telefon") // a second tap clears it
        assertTrue(gone(chip))
        click("Telefon")
        send("Wie rufe ich an?")
        waitFor("Antwort auf Wie rufe ich an?")
        assertEquals("phone", chats[0].getString("preset"))
        clickLabel(str(R.string.home_preset_clear))
        assertTrue(gone(chip))
    }

    @Test fun errorsShowTheirTextAndRetrySendsTheMessageAgain() {
        chatReply = { MockResponse().setResponseCode(500).setBody("kaputt") }
        launch { setAutoSpeak(false) }
        send("Hallo")
        waitFor(str(R.string.home_error_generic))
        chatReply = { MockResponse().setResponseCode(429).setBody("""{"code":"busy","userMessage":"Rosa ist müde."}""") }
        click(str(R.string.home_retry))
        waitFor("Rosa ist müde.")
        assertTrue(gone(str(R.string.home_error_generic)))
        chatReply = { ok("""{"reply":"Jetzt klappt es."}""") }
        click(str(R.string.home_retry))
        waitFor("Jetzt klappt es.")
        assertTrue(gone("Rosa ist müde."))
        assertEquals(listOf("Hallo", "Hallo", "Hallo"), chats.map { it.getString("message") })
    }

    @Test fun withoutAServerTheOfflineTextShows() {
        launch { setServerUrl("http://127.0.0.1:1"); setAutoSpeak(false) }
        send("Hallo")
        waitFor(str(R.string.home_offline))
        waitFor(str(R.string.home_retry))
    }

    @Test fun newConversationClearsTheTranscriptAndTheStoredFile() {
        launch { setAutoSpeak(false) }
        send("Hallo")
        waitFor("Antwort auf Hallo")
        until { conversationFile.exists() }
        clickLabel(str(R.string.home_new_conversation))
        waitFor("Guten Tag!")
        assertTrue(gone("Antwort auf Hallo"))
        until { !conversationFile.exists() }
    }

    @Test fun whileAReplyIsUnderwayTheKeyboardKeepsTheDraftAndANewConversationDropsTheReply() {
        val held = CountDownLatch(1)
        chatReply = {
            val message = it.getString("message")
            if (message == "Spät") held.await(10, TimeUnit.SECONDS) else held.countDown()
            ok("""{"reply":"Antwort auf $message"}""").setBodyDelay(if (message == "Spät") 0 else 500, TimeUnit.MILLISECONDS)
        }
        launch { setAutoSpeak(false) }
        send("Spät")
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("Noch was")
        field.performImeAction()
        compose.waitForIdle()
        assertFalse(gone("Noch was"))
        clickLabel(str(R.string.home_new_conversation))
        field.performImeAction()
        waitFor("Antwort auf Noch was")
        assertTrue(gone("Antwort auf Spät"))
        assertTrue(gone(str(R.string.home_error_generic)))
        until { conversationFile.exists() }
        assertFalse(conversationFile.readText().contains("Spät"))
    }

    @Test fun theConversationSurvivesARestartAndACorruptFileReadsAsEmpty() {
        launch { setAutoSpeak(false) }.use {
            send("Hallo")
            waitFor("Antwort auf Hallo")
        }
        start().use { waitFor("Antwort auf Hallo") }
        conversationFile.writeText("{nicht json")
        start().use {
            waitFor("Guten Tag!")
            assertTrue(gone("Antwort auf Hallo"))
        }
    }

    @Test fun mockBannerFollowsTheServersMode() {
        health = """{"ok":true,"mode":"mock"}"""
        launch { setAutoSpeak(false) }
        waitFor(str(R.string.home_mock_notice))
        chatReply = { ok("""{"reply":"Echt.","mock":false}""") }
        send("Hallo")
        waitFor("Echt.")
        assertTrue(gone(str(R.string.home_mock_notice)))
    }
}
