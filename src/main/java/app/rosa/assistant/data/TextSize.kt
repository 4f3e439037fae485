package app.rosa.assistant.data

/** Text scale factor; unknown names fall back to LARGE. */
enum class TextSize(val scale: Float) {
    NORMAL(1.0f),
    LARGE(1.15f),
    XLARGE(1.35f);

    companion object {
        /**
         * Matching is case-sensitive; null or unmatched names give LARGE.
         */
        fun fromName(name: String?): TextSize =
            entries.find { it.name == name } ?: LARGE
    }
}
