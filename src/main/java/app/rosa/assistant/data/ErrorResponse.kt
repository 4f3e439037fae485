/*
 * Describes a serializable error payload; every field has a default, so decoding tolerates absent
 * keys.
 */
package app.rosa.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String = "",
    val code: String = "",
    val retryable: Boolean = false,
    val userMessage: String? = null,
)
