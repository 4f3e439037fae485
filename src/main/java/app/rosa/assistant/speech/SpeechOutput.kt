package app.rosa.assistant.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.rosa.assistant.data.AppLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/** Text-to-speech with the platform [TextToSpeech] engine. */
class SpeechOutput(context: Context) {

    private val _available = MutableStateFlow(false)
    /** True once the engine has initialised. */
    val available: StateFlow<Boolean> = _available.asStateFlow()

    private val _speaking = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()

    private var nextId = 0

    private val tts = TextToSpeech(context) { status ->
        _available.value = status == TextToSpeech.SUCCESS
    }

    init {
        // Callbacks arrive on a binder thread; MutableStateFlow is thread-safe.
        tts.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    _speaking.value = true
                }
                override fun onDone(utteranceId: String?) {
                    _speaking.value = false
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    _speaking.value = false
                }
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    _speaking.value = false
                }
            },
        )
    }

    /** Speaks [text], replacing anything still queued. Does nothing before the engine is ready. */
    fun speak(text: String, language: AppLanguage) {
        if (!_available.value) return
        tts.setLanguage(Locale.forLanguageTag(language.bcp47))
        _speaking.value = true
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rosa-${nextId++}")
    }

    fun stop() {
        tts.stop()
        _speaking.value = false
    }

    fun release() {
        stop()
        tts.shutdown()
    }
}
