/*
 * Errors from RosaApi as IOExceptions: Network for transport or unreadable replies, Server for
 * non-success answers with a retry hint.
 */
package app.rosa.assistant.data

import java.io.IOException

sealed class RosaApiException(message: String) : IOException(message) {
    class Network(message: String) : RosaApiException(message)
    class Server(
        val code: String,
        message: String,
        val userMessage: String?,
        val retryable: Boolean,
    ) : RosaApiException(message)
}
