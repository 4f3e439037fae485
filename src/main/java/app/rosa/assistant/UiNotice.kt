package app.rosa.assistant

/** One-off notices shown to the user. */
sealed class UiNotice {
    /**
     * Data objects give each notice equality and a readable toString without fields.
     */
    data object MicDenied : UiNotice()
    data object SpeechUnavailable : UiNotice()
    data object SpeechNoMatch : UiNotice()
    data object TtsUnavailable : UiNotice()
    data object Deleted : UiNotice()
}
