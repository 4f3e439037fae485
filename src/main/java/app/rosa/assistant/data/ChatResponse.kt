package app.rosa.assistant.data

import kotlinx.serialization.Serializable

/** Chat reply; every field falls back to a default when absent. */
@Serializable
internal data class ChatResponse(
    val reply: String = "",
    val language: String = "de",
    val provider: String = "",
    val model: String = "",
    val mock: Boolean = false,
    val preset: String? = null,
    val latencyMs: Long = 0,
)
