package app.rosa.assistant.speech

/** Outcome of one listening session. */
sealed class SpeechResult {
    data class Success(val text: String) : SpeechResult()
    data object NoMatch : SpeechResult()
    /** No recogniser service or language is available. */
    data object Unavailable : SpeechResult()
    data class Error(val code: Int) : SpeechResult()
}
