/*
 * Launches the real app under Robolectric against a server address taken from a system property,
 * with a local default, and prints every text on the first screen. The URL and the optional
 * onboarded flag are saved through the app's preferences before launch. The text to wait for is
 * then looked up in the saved language.
 */
package app.rosa.assistant

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Not a test: the README's start command. Starts Rosa from its manifest under Robolectric, with
 * the server address (-Drosa.server) saved through the app's own setting, and prints the texts
 * of the first screen. -Drosa.onboarded=true starts as a returning user, on home.
 */
@RunWith(AndroidJUnit4::class)
class RunRosa {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches every node that has any text in the unmerged tree, so each text element is listed on
     * its own rather than merged into its parent.
     */
    private fun texts() = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<RosaApp>()
        val prefs = runBlocking {
            app.prefs.setServerUrl(System.getProperty("rosa.server", "http://127.0.0.1:8787"))
            if (System.getProperty("rosa.onboarded") == "true") app.prefs.setOnboarded(true)
            app.prefs.prefs.first()
        }
        val strings = app.withLocale(prefs.language)
        // Home is ready once the server's answers are in: the stand-in reports mock mode.
        val ready = strings.getString(if (prefs.onboarded) R.string.home_mock_notice else R.string.onboarding_welcome_title)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The wait is bounded at 15 seconds, after which waitUntil fails instead of printing.
            compose.waitUntil(15_000) { ready in texts() }
            println("Rosa shows:")
            texts().forEach { println("  $it") }
        }
    }
}
