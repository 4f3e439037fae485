/*
 * Walks the first-run flow from a state that is not yet onboarded, through welcome, language, text
 * size and a closing step. It then checks that the language, text size and onboarded flag were
 * saved, and restarts the activity to see it open on home. Choosing English switches the labels
 * mid-flow, so later clicks use English text.
 */
package app.rosa.assistant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rosa.assistant.data.AppLanguage
import app.rosa.assistant.data.TextSize
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest : RosaTestSupport() {

    @Test fun firstRunGoesThroughFourStepsAndLaterRunsStartAtHome() {
        val scenario = launch(onboarded = false)
        waitFor("Willkommen bei Rosa")
        click("Weiter")
        click("English") // strings follow at once
        waitFor("Continue")
        click("Continue")
        click("Extra large")
        // The language question reappearing proves back left text size for the previous step, not
        // welcome. The two Continue clicks that follow pass language and text size again.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } // system back, one step
        waitFor("Which language should Rosa speak with you?")
        click("Continue")
        click("Continue")
        waitFor("All set")
        click("Start")
        waitFor("Tap and talk")
        // System back from home has nothing of the app's to go back to.
        scenario.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
        // The onboarded flag is saved asynchronously, so the test polls for it before reading the
        // other choices.
        until { runBlocking { app.prefs.prefs.first() }.onboarded }
        val saved = runBlocking { app.prefs.prefs.first() }
        assertEquals(AppLanguage.EN, saved.language)
        assertEquals(TextSize.XLARGE, saved.textSize)
        scenario.close()

        start()
        waitFor("Tap and talk")
        compose.onNodeWithText("Tap and talk").assertIsDisplayed()
    }
}
