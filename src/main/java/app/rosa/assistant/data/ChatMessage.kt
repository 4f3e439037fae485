/*
 * A serializable chat message with role, text and timestamp, whose error and mock flags default to
 * false.
 */
package app.rosa.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Long,
    val role: Role,
    val text: String,
    val timestamp: Long,
    val isError: Boolean = false,
    val isMock: Boolean = false,
)
