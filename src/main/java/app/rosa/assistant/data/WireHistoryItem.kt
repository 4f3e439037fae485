package app.rosa.assistant.data

import kotlinx.serialization.Serializable

/** One earlier turn as sent to the server: role is "user" or "assistant". */
@Serializable
internal data class WireHistoryItem(
    val role: String,
    val content: String,
)
