/*
 * UI tests of the settings screen. Language, text size and toggles are saved and applied, and the
 * server address is checked and saved before chat uses it. Deleting data asks first and removes
 * the conversation file, and running setup again returns to onboarding. Each test launches an
 * onboarded app and reads the saved preferences back through the repository.
 */
package app.rosa.assistant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rosa.assistant.data.AppLanguage
import app.rosa.assistant.data.TextSize
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest : RosaTestSupport() {

    /**
     * Blocks the test thread for the current saved snapshot.
     */
    private fun saved() = runBlocking { app.prefs.prefs.first() }

    @Test fun choicesAreSavedAndApplied() {
        launch()
        waitFor("Telefon")
        openSettings()
        click("English")
        waitFor("Settings") // the strings switch at once
        click("Extra large")
        click("High contrast", scroll = true)
        click("Read answers aloud", scroll = true)
        click("Show help tiles", scroll = true)
        until { !saved().showTiles } // the edits are saved in order
        val p = saved()
        assertEquals(AppLanguage.EN, p.language)
        assertEquals(TextSize.XLARGE, p.textSize)
        assertTrue(p.highContrast)
        assertFalse(p.autoSpeak)
        assertFalse(p.showTiles)
        // After leaving settings, home shows the English greeting from config and no preset tile,
        // since tiles were turned off.
        click("←")
        waitFor("Good day!")
        assertTrue(gone("Phone"))
    }

    @Test fun serverAddressIsCheckedSavedAndUsed() {
        // Starts from an address the test later expects to fail, so the chat can only succeed once
        // the tested address is saved. Auto-speak is off so replies are not read aloud.
        launch { setServerUrl("http://127.0.0.1:1"); setAutoSpeak(false) }
        openSettings()
        // The 500 ms health delay keeps the check running long enough for the ellipsis to be seen.
        healthDelayMs = 500
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(server.url("/").toString())
        click(str(R.string.settings_server_test), scroll = true)
        waitFor("…")
        waitFor(str(R.string.settings_server_ok))
        assertEquals(server.url("/").toString().trimEnd('/'), saved().serverUrl)
        click("←")
        send("Hallo") // goes to the saved address
        waitFor("Antwort auf Hallo")

        // Later health calls report mock mode, which the check shows with its own message.
        health = """{"ok":true,"mode":"mock"}"""
        openSettings()
        click(str(R.string.settings_server_test), scroll = true)
        waitFor(str(R.string.settings_server_ok_mock))
        compose.onNode(hasSetTextAction()).performTextReplacement("http://127.0.0.1:1")
        click(str(R.string.settings_server_test), scroll = true)
        waitFor(str(R.string.settings_server_fail))
    }

    @Test fun deletingAllDataAsksFirstThenClearsTheTranscript() {
        launch { setAutoSpeak(false) }
        send("Hallo")
        waitFor("Antwort auf Hallo")
        until { conversationFile.exists() }
        openSettings()
        click(str(R.string.settings_delete_data), scroll = true)
        waitFor(str(R.string.settings_delete_confirm_title))
        click(str(R.string.settings_delete_yes))
        waitFor(str(R.string.settings_deleted))
        assertTrue(gone("Antwort auf Hallo"))
        until { !conversationFile.exists() }
    }

    @Test fun runningSetupAgainShowsOnboardingWithoutAWayBack() {
        val scenario = launch()
        openSettings()
        click(str(R.string.settings_reset_setup), scroll = true)
        waitFor(str(R.string.onboarding_welcome_title))
        assertFalse(saved().onboarded)
        scenario.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
    }
}
