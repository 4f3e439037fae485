package app.rosa.assistant.data

import kotlinx.serialization.Serializable

/**
 * Chat request body: the user's `message` plus a top-level `language`,
 * an optional `preset` and the earlier turns of the conversation.
 */
@Serializable
internal data class ChatRequest(
    val message: String,
    val language: String,
    val preset: String? = null,
    /** Earlier turns of the conversation. */
    val history: List<WireHistoryItem> = emptyList(),
)
