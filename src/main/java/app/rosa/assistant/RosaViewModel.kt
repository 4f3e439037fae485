/*
 * Drives the chat and voice screen. A typed or recognized utterance goes through send, which
 * appends the user turn, posts it to the API with trimmed history, then appends the reply or an
 * error bubble and saves the list to the conversation store. The voice state goes from IDLE to
 * LISTENING through the microphone and to THINKING while a request runs. It shows SPEAKING while
 * playback runs, mirrored from the speech output's flow. A changed server URL in the preferences
 * flows back to the app's current URL and reloads remote config, and chatJob allows only one
 * request at a time.
 */
package app.rosa.assistant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.rosa.assistant.data.AppLanguage
import app.rosa.assistant.data.ChatMessage
import app.rosa.assistant.data.ChatRequest
import app.rosa.assistant.data.ConversationStore
import app.rosa.assistant.data.HelpPreset
import app.rosa.assistant.data.PreferencesRepository
import app.rosa.assistant.data.RemoteConfig
import app.rosa.assistant.data.Role
import app.rosa.assistant.data.RosaApi
import app.rosa.assistant.data.RosaApiException
import app.rosa.assistant.data.TextSize
import app.rosa.assistant.data.UserPrefs
import app.rosa.assistant.data.WireHistoryItem
import app.rosa.assistant.speech.SpeechInput
import app.rosa.assistant.speech.SpeechOutput
import app.rosa.assistant.speech.SpeechResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Single source of truth for the chat screen and voice mode.
 *
 * Wires preferences, conversation storage, the API client and the voice
 * engines together, and exposes plain [StateFlow]s for the UI.
 */
class RosaViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the application to be a RosaApp, otherwise construction throws
     * ClassCastException. The shared preferences, store and API client all come from it.
     */
    private val rosaApp = app as RosaApp
    private val prefsRepo: PreferencesRepository = rosaApp.prefs
    private val store: ConversationStore = rosaApp.conversations
    private val api: RosaApi = rosaApp.api

    /**
     * Both speech engines are created per view model and released in onCleared.
     */
    val speechInput = SpeechInput(app)
    val speechOutput = SpeechOutput(app)

    /** Persisted user choices. Null until the first value has loaded. */
    val prefs: StateFlow<UserPrefs?> = prefsRepo.prefs
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /**
     * Starts as IDLE, and onMicTapped reads it to decide what a tap does.
     */
    private val _voiceState = MutableStateFlow(VoiceState.IDLE)
    val voiceState: StateFlow<VoiceState> = _voiceState.asStateFlow()

    /** Remote configuration; keeps the defaults when the server cannot be reached. */
    private val _config = MutableStateFlow(RemoteConfig())
    val config: StateFlow<RemoteConfig> = _config.asStateFlow()

    /**
     * The preset's slug is sent with each chat request, and null sends none. newConversation
     * resets it to null.
     */
    private val _activePreset = MutableStateFlow<HelpPreset?>(null)
    val activePreset: StateFlow<HelpPreset?> = _activePreset.asStateFlow()

    /** Whether the server answers in mock mode. */
    private val _serverMock = MutableStateFlow(false)
    val serverMock: StateFlow<Boolean> = _serverMock.asStateFlow()

    /** One-shot notices for the UI, cleared with [clearNotice]. */
    private val _notice = MutableStateFlow<UiNotice?>(null)
    val notice: StateFlow<UiNotice?> = _notice.asStateFlow()

    /** Result of the last connection test. */
    private val _connection = MutableStateFlow<ConnectionCheck>(ConnectionCheck.Idle)
    val connection: StateFlow<ConnectionCheck> = _connection.asStateFlow()

    /**
     * Handle of the running chat request. send refuses new messages while it is active, and
     * newConversation cancels it.
     */
    private var chatJob: Job? = null
    /**
     * Text of the last user message whose request failed, read by retryLast. Each new send clears
     * it.
     */
    private var lastFailedMessage: String? = null

    init {
        // Restores the saved conversation asynchronously. The assignment replaces whatever list is
        // current when load returns.
        viewModelScope.launch { _messages.value = store.load() }

        // Keep the API client pointed at the currently selected server.
        viewModelScope.launch {
            // Comparing against rosaApp.currentServerUrl means only a changed URL triggers a
            // config refresh, so edits such as text size do not call the server.
            prefsRepo.prefs.collect { p ->
                if (p.serverUrl != rosaApp.currentServerUrl) {
                    rosaApp.currentServerUrl = p.serverUrl
                    refreshConfig()
                }
            }
        }

        // Mirror TTS playback into the visible voice state.
        viewModelScope.launch {
            // When playback ends, only a SPEAKING state is reset to IDLE, so a THINKING or
            // LISTENING state set meanwhile is left as it is.
            speechOutput.speaking.collect { speaking ->
                if (speaking) {
                    _voiceState.value = VoiceState.SPEAKING
                } else if (_voiceState.value == VoiceState.SPEAKING) {
                    _voiceState.value = VoiceState.IDLE
                }
            }
        }

        // Initial config fetch, made regardless of whether the collector above sees a URL change.
        refreshConfig()
    }

    /**
     * Fetches config and then health in one coroutine. runCatching swallows each failure
     * separately, so a failed config call still lets health run and leaves the previous values in
     * place.
     */
    fun refreshConfig() {
        viewModelScope.launch {
            runCatching { api.config() }.onSuccess { _config.value = it }
            // serverMock becomes true only when the health mode is exactly "mock", and any other
            // mode sets it false.
            runCatching { api.health() }.onSuccess { _serverMock.value = it.mode == "mock" }
        }
    }

    /**
     * Falls back to AppLanguage.DE until preferences have loaded, so early error texts and speech
     * use that language.
     */
    private val language: AppLanguage
        get() = prefs.value?.language ?: AppLanguage.DE

    // ---- Voice ------------------------------------------------------

    /** Single microphone control: idle -> listen, listening -> finish, speaking -> stop & listen. */
    fun onMicTapped() {
        when (_voiceState.value) {
            VoiceState.IDLE -> startListening()
            // The state stays LISTENING here until the result callback passed in startListening,
            // or send, changes it.
            VoiceState.LISTENING -> speechInput.finish()
            VoiceState.SPEAKING -> {
                speechOutput.stop()
                startListening()
            }
            VoiceState.THINKING -> { /* ignored while a request is running */ }
        }
    }

    private fun startListening() {
        // Without an available recognizer the state is left unchanged and only a notice is raised.
        if (!speechInput.isAvailable) {
            _notice.value = UiNotice.SpeechUnavailable
            return
        }
        // Stops any playback so listening never overlaps speech output.
        speechOutput.stop()
        _voiceState.value = VoiceState.LISTENING
        // Every result leaves LISTENING. Success hands the text to send with viaVoice so the reply
        // is spoken. NoMatch, Unavailable and Error return to IDLE with a notice, and Error raises
        // the same notice as NoMatch.
        speechInput.start(language) { result ->
            when (result) {
                is SpeechResult.Success -> send(result.text, viaVoice = true)
                SpeechResult.NoMatch -> {
                    _voiceState.value = VoiceState.IDLE
                    _notice.value = UiNotice.SpeechNoMatch
                }
                SpeechResult.Unavailable -> {
                    _voiceState.value = VoiceState.IDLE
                    _notice.value = UiNotice.SpeechUnavailable
                }
                is SpeechResult.Error -> {
                    _voiceState.value = VoiceState.IDLE
                    _notice.value = UiNotice.SpeechNoMatch
                }
            }
        }
    }

    /**
     * Resets to IDLE in case listening had already been entered.
     */
    fun onMicPermissionDenied() {
        _voiceState.value = VoiceState.IDLE
        _notice.value = UiNotice.MicDenied
    }

    fun stopSpeaking() = speechOutput.stop()

    fun speak(text: String) {
        // Reads the current value of the engine's availability flow, and when it is false a notice
        // is raised instead of speaking.
        if (!speechOutput.available.value) {
            _notice.value = UiNotice.TtsUnavailable
            return
        }
        speechOutput.speak(text, language)
    }

    fun repeatLastAnswer() {
        // Picks the newest assistant message that is not an error bubble. If there is none,
        // nothing is spoken.
        _messages.value.lastOrNull { it.role == Role.ASSISTANT && !it.isError }?.let { speak(it.text) }
    }

    // ---- Chat -------------------------------------------------------

    fun send(text: String, viaVoice: Boolean = false) {
        val message = text.trim()
        // Input that is blank after trimming, or arrives while a request is active, returns
        // without any change, so sends during THINKING are dropped.
        if (message.isEmpty() || chatJob?.isActive == true) return
        speechOutput.stop()

        val now = System.currentTimeMillis()
        // The current time in milliseconds serves as both id and timestamp.
        val userMsg = ChatMessage(id = now, role = Role.USER, text = message, timestamp = now)
        _messages.value = _messages.value + userMsg
        _voiceState.value = VoiceState.THINKING
        lastFailedMessage = null

        chatJob = viewModelScope.launch {
            // The list already ends with userMsg, so dropLast removes it. Error bubbles are
            // excluded, and at most twice historyTurns messages are kept, with historyTurns
            // clamped to 0..20. Example: historyTurns 3 keeps the last 6 non-error messages, 25 is
            // clamped to 20 and keeps 40, and 0 sends an empty history.
            val history = _messages.value
                .dropLast(1) // the message we are sending right now
                .filter { !it.isError }
                .takeLast(_config.value.historyTurns.coerceIn(0, 20) * 2)
                .map { WireHistoryItem(role = if (it.role == Role.USER) "user" else "assistant", content = it.text) }

            try {
                val result = api.chat(
                    ChatRequest(
                        message = message,
                        language = language.code,
                        preset = _activePreset.value?.slug,
                        history = history,
                    ),
                )
                // The mock flag of each response overrides the value from the last health check.
                _serverMock.value = result.mock
                val reply = ChatMessage(
                    id = System.currentTimeMillis(),
                    role = Role.ASSISTANT,
                    text = result.reply,
                    timestamp = System.currentTimeMillis(),
                    isMock = result.mock,
                )
                // Appends to the latest list rather than a captured copy, then persists the whole
                // conversation.
                _messages.value = _messages.value + reply
                store.save(_messages.value)

                // Voice answers are always spoken; typed answers only when auto-speak is on.
                val autoSpeak = prefs.value?.autoSpeak ?: true
                // autoSpeak counts as true while prefs are still null. The state goes to IDLE
                // before speak, so the playback collector can then switch it to SPEAKING.
                _voiceState.value = VoiceState.IDLE
                if (autoSpeak || viaVoice) speak(result.reply)
            } catch (e: RosaApiException) {
                // The failed text is kept for retryLast. A Server error shows its userMessage when
                // present and the generic text otherwise, and a Network error shows the offline
                // text.
                lastFailedMessage = message
                val errorText = when (e) {
                    is RosaApiException.Server -> e.userMessage ?: localizedGenericError()
                    is RosaApiException.Network -> localizedOfflineError()
                }
                _messages.value = _messages.value + ChatMessage(
                    id = System.currentTimeMillis(),
                    role = Role.ASSISTANT,
                    text = errorText,
                    timestamp = System.currentTimeMillis(),
                    isError = true,
                )
                store.save(_messages.value)
                _voiceState.value = VoiceState.IDLE
                // Only voice-initiated requests speak the error, and autoSpeak is not consulted
                // here.
                if (viaVoice) speak(errorText)
            } catch (e: CancellationException) {
                // Cancellation, for example from newConversation, is rethrown so the coroutine
                // ends without an error bubble. Without this, the generic catch below would
                // swallow it.
                throw e
            } catch (e: Exception) {
                // Any other exception adds a generic error bubble and returns to IDLE. This branch
                // neither saves the list nor speaks.
                lastFailedMessage = message
                _messages.value = _messages.value + ChatMessage(
                    id = System.currentTimeMillis(),
                    role = Role.ASSISTANT,
                    text = localizedGenericError(),
                    timestamp = System.currentTimeMillis(),
                    isError = true,
                )
                _voiceState.value = VoiceState.IDLE
            }
        }
    }

    fun retryLast() {
        val m = lastFailedMessage ?: return
        // Drop the trailing error bubbles and the failed user turns, then resend.
        _messages.value = _messages.value.dropLastWhile { it.isError }.dropLastWhile { it.role == Role.USER }
        // Example: [assistant A, user Q, error E] becomes [assistant A], and Q is sent again,
        // where send re-appends it and clears lastFailedMessage. The resend is not marked
        // viaVoice.
        send(m)
    }

    fun newConversation() {
        chatJob?.cancel()
        speechOutput.stop()
        speechInput.stop()
        _activePreset.value = null
        _messages.value = emptyList()
        // join waits for the cancelled request to finish, so a save from that job cannot land
        // after the store is cleared.
        viewModelScope.launch { chatJob?.join(); store.clear() }
        _voiceState.value = VoiceState.IDLE
    }

    fun selectPreset(p: HelpPreset?) {
        _activePreset.value = p
    }

    fun clearNotice() {
        _notice.value = null
    }

    // ---- Localized chrome strings for the VM layer ------------------

    private fun localizedOfflineError(): String =
        if (language == AppLanguage.EN)
            "Rosa cannot be reached right now. Please check the connection or try again in a moment."
        else
            "Rosa ist gerade nicht erreichbar. Bitte prüfen Sie die Verbindung oder versuchen Sie es gleich noch einmal."

    /**
     * Both localized texts use English only for AppLanguage.EN, and every other language gets the
     * German text.
     */
    private fun localizedGenericError(): String =
        if (language == AppLanguage.EN) "Something did not work. Please try again."
        else "Das hat leider nicht geklappt. Bitte versuchen Sie es noch einmal."

    // ---- Preferences + settings actions -----------------------------

    fun setLanguage(l: AppLanguage) = viewModelScope.launch { prefsRepo.setLanguage(l) }
    /**
     * Each setter writes through the repository in its own coroutine and returns that Job. The
     * prefs flow then delivers the new value.
     */
    fun setTextSize(t: TextSize) = viewModelScope.launch { prefsRepo.setTextSize(t) }
    fun setHighContrast(v: Boolean) = viewModelScope.launch { prefsRepo.setHighContrast(v) }
    fun setAutoSpeak(v: Boolean) = viewModelScope.launch { prefsRepo.setAutoSpeak(v) }
    fun setShowTiles(v: Boolean) = viewModelScope.launch { prefsRepo.setShowTiles(v) }

    /**
     * The connection result is reset only after the URL is stored, so an older test result is not
     * shown for the new server. The prefs collector handles the config refresh.
     */
    fun setServerUrl(v: String) = viewModelScope.launch {
        prefsRepo.setServerUrl(v)
        _connection.value = ConnectionCheck.Idle
    }

    fun finishOnboarding() = viewModelScope.launch { prefsRepo.setOnboarded(true) }
    fun resetOnboarding() = viewModelScope.launch { prefsRepo.setOnboarded(false) }

    /**
     * Reuses newConversation, which also clears the stored conversation, then raises the Deleted
     * notice.
     */
    fun deleteAllConversations() {
        newConversation()
        _notice.value = UiNotice.Deleted
    }

    /**
     * Probes the configured server. If [urlOverride] is given, it is saved
     * and used before probing.
     */
    fun testConnection(urlOverride: String? = null) {
        viewModelScope.launch {
            _connection.value = ConnectionCheck.Checking
            // With an override, the trimmed URL is also set on the app directly, so the probe
            // below targets it without waiting for the prefs collector.
            if (urlOverride != null) {
                prefsRepo.setServerUrl(urlOverride)
                rosaApp.currentServerUrl = urlOverride.trim()
            }
            _connection.value = try {
                val h = api.health()
                // A health response with ok false counts as Failed, the same as a thrown
                // exception. On success, config is reloaded in a separate coroutine.
                if (h.ok) {
                    refreshConfig()
                    ConnectionCheck.Ok(mock = h.mode == "mock", version = h.version)
                } else {
                    ConnectionCheck.Failed
                }
            } catch (e: Exception) {
                ConnectionCheck.Failed
            }
        }
    }

    /**
     * Releases both speech engines before the superclass cleanup.
     */
    override fun onCleared() {
        speechInput.release()
        speechOutput.release()
        super.onCleared()
    }
}
