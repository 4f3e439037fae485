package app.rosa.assistant.data

/** The user's saved choices, as [PreferencesRepository] reads them. */
data class UserPrefs(
    val onboarded: Boolean,
    val language: AppLanguage,
    val textSize: TextSize,
    val highContrast: Boolean,
    val autoSpeak: Boolean,
    val showTiles: Boolean,
    val serverUrl: String,
)
