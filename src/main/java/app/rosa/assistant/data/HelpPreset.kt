/*
 * Serializable preset where only slug is required when decoding; icon falls back to "chat", and
 * title and subtitle fall back to Localized().
 */
package app.rosa.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class HelpPreset(
    val slug: String,
    val icon: String = "chat",
    val title: Localized = Localized(),
    val subtitle: Localized = Localized(),
)
