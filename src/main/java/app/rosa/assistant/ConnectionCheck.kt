/*
 * Models a connection check's four possible states as a closed sealed hierarchy.
 */
package app.rosa.assistant

/** State of a connection check. */
sealed class ConnectionCheck {
    data object Idle : ConnectionCheck()
    data object Checking : ConnectionCheck()
    /**
     * Only the success state carries data: the mock flag and a version string.
     */
    data class Ok(val mock: Boolean, val version: String) : ConnectionCheck()
    data object Failed : ConnectionCheck()
}
