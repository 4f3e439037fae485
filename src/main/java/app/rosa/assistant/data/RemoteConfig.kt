package app.rosa.assistant.data

import kotlinx.serialization.Serializable

/** Assistant configuration; every field falls back to its default when missing. */
@Serializable
data class RemoteConfig(
    val assistantName: String = "Rosa",
    val defaultLanguage: String = "de",
    val greeting: Localized = Localized(),
    val showPresets: Boolean = true,
    val historyTurns: Int = 8,
    val presets: List<HelpPreset> = emptyList(),
)
