/*
 * Robolectric tests of voice input and spoken replies, using the shadows of the SpeechRecognizer
 * and TextToSpeech instances the app creates. Tests register a recognition service through the
 * shadow package manager, fire recognizer callbacks and the TTS init listener by hand, and answer
 * the microphone permission request themselves. They then check the talk button's labels, the
 * notices, the chats sent and the last spoken text. Without installRecognizer or onInit(SUCCESS),
 * the app finds no recognizer or no engine, and two tests rely on that.
 */
package app.rosa.assistant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class VoiceTest : RosaTestSupport() {

    /**
     * Adds a resolve entry for the recognition service intent so the app can find a recognizer.
     * Before this call, none is found.
     */
    private fun installRecognizer() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "org.example.asr"; name = "Asr" } },
    )

    /**
     * Both getters fetch the latest instance on each use, so they see objects the app creates
     * after launch.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /** The shadow ends each utterance at once; this keeps one going, as a long answer would. */
    private fun keepSpeaking() = tts.utteranceProgressListener.onStart("long answer")

    private fun heard(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /** Answers the permission request that the talk button made. */
    private fun answerPermission(scenario: ActivityScenario<MainActivity>, granted: Boolean) =
        scenario.onActivity {
            // Asserts the talk button asked for exactly the microphone permission. It then grants
            // or denies it in the shadow before passing the matching result to the activity.
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }

    @Test fun talkingAsksForTheMicrophoneListensSendsAndSpeaksTheAnswer() {
        installRecognizer()
        val scenario = launch()
        // The engine is reported ready before any reply arrives, so answers can be spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        clickLabel(str(R.string.cd_mic_idle))
        answerPermission(scenario, granted = true)
        waitFor(str(R.string.home_talk_button_listening))
        // The partial text is shown on screen before the final result is sent as a chat.
        recognizer.triggerOnPartialResults(heard("Wie wird"))
        waitFor("Wie wird")
        recognizer.triggerOnResults(heard("Wie wird das Wetter"))
        until { tts.lastSpokenText == "Antwort auf Wie wird das Wetter" }
        // Only the final recognized text was sent; the partial result produced no chat.
        assertEquals("Wie wird das Wetter", chats.single().getString("message"))
        keepSpeaking()
        waitFor(str(R.string.home_talk_button_speaking))
        // A tap while Rosa speaks stops her and listens again; a tap while listening finishes.
        clickLabel(str(R.string.cd_mic_busy))
        assertTrue(tts.isStopped)
        waitFor(str(R.string.home_talk_button_listening))
        clickLabel(str(R.string.cd_mic_listening))
        recognizer.triggerOnResults(heard("Danke"))
        until { tts.lastSpokenText == "Antwort auf Danke" }
        // Ending the utterance returns the button to its idle label.
        tts.utteranceProgressListener.onDone("done")
        waitFor(str(R.string.home_talk_button))
    }

    @Test fun noRecognizerNoMatchAndDeniedPermissionEachShowTheirNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = launch()
        clickLabel(str(R.string.cd_mic_idle))
        // The permission is already granted and no recognizer is installed, so the tap shows the
        // not-available notice.
        waitFor(str(R.string.speech_not_available))

        installRecognizer()
        clickLabel(str(R.string.cd_mic_idle))
        // ERROR_NO_MATCH shows its notice and returns the button to idle.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        waitFor(str(R.string.speech_no_match))
        waitFor(str(R.string.home_talk_button))

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        clickLabel(str(R.string.cd_mic_idle))
        answerPermission(scenario, granted = false)
        waitFor(str(R.string.speech_permission_denied))
        // None of the three failures sent a chat.
        assertTrue(chats.isEmpty())
    }

    @Test fun repliesAreReadAloudRepeatedAndStoppedAndMissingTtsShowsItsNotice() {
        launch() // auto-speak on: the first reply meets the missing engine
        send("Erste")
        waitFor("Antwort auf Erste")
        waitFor(str(R.string.tts_not_available))
        clickLabel(str(R.string.cd_close_keyboard)) // back to the talk button and Repeat, offered when idle
        click(str(R.string.home_repeat))
        // Before onInit the engine counts as missing, so Repeat speaks nothing.
        assertEquals(null, tts.lastSpokenText) // no engine: nothing read

        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        click(str(R.string.home_repeat))
        assertEquals("Antwort auf Erste", tts.lastSpokenText)
        keepSpeaking()
        click(str(R.string.home_stop_reading))
        assertTrue(tts.isStopped)

        send("Zweite")
        until { tts.lastSpokenText == "Antwort auf Zweite" }
        keepSpeaking()
        // More than one node can carry this label, so the first is clicked. Afterwards the first
        // Read aloud node reads the earlier reply, "Antwort auf Erste".
        compose.onAllNodesWithText(str(R.string.home_stop_reading))[0].performClick()
        waitFor(str(R.string.home_read_aloud))
        compose.onAllNodesWithText(str(R.string.home_read_aloud))[0].performClick()
        assertEquals("Antwort auf Erste", tts.lastSpokenText)
    }
}
