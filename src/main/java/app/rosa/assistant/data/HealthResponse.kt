/*
 * Serializable health reply whose fields all have defaults, so any missing key decodes as false or
 * an empty string.
 */
package app.rosa.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val ok: Boolean = false,
    val name: String = "",
    val version: String = "",
    val mode: String = "",
    val provider: String = "",
    val model: String = "",
)
