package app.rosa.assistant.data

import kotlinx.serialization.Serializable

/**
 * A pair of translations (German and English).
 */
@Serializable
data class Localized(
    val de: String = "",
    val en: String = ""
) {
    /** Returns the text for [l], falling back to the other language when it is blank. */
    fun forLanguage(l: AppLanguage): String =
        if (l == AppLanguage.EN) en.ifBlank { de } else de.ifBlank { en }
}
