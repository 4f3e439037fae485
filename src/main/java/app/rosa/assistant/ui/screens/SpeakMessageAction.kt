/*
 * Callback bound to one message at construction. Each time it is invoked, it passes that message's
 * text to vm.speak.
 */
package app.rosa.assistant.ui.screens

import app.rosa.assistant.RosaViewModel
import app.rosa.assistant.data.ChatMessage

/** Reads the given message's text aloud. */
internal class SpeakMessageAction(
    private val vm: RosaViewModel,
    private val message: ChatMessage,
) : () -> Unit {

    override fun invoke(): Unit = vm.speak(message.text)
}
