/*
 * Zero-argument callback that calls the view model's retryLast each time it is invoked.
 */
package app.rosa.assistant.ui.screens

import app.rosa.assistant.RosaViewModel

/** Retries the last request. */
internal class RetryLastAction(
    private val vm: RosaViewModel,
) : () -> Unit {

    override fun invoke(): Unit = vm.retryLast()
}
