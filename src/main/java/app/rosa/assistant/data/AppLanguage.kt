/*
 * Pairs each supported language with a short code and a BCP 47 tag.
 */
package app.rosa.assistant.data

enum class AppLanguage(val code: String, val bcp47: String) {
    DE("de", "de-DE"),
    EN("en", "en-GB");

    companion object {
        /**
         * A null or unmatched code, such as "fr", falls back to DE.
         */
        fun fromCode(code: String?): AppLanguage =
            entries.firstOrNull { it.code == code } ?: DE
    }
}
