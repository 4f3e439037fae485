package app.rosa.assistant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.rosa.assistant.R
import app.rosa.assistant.RosaViewModel
import app.rosa.assistant.VoiceState
import app.rosa.assistant.data.ChatMessage
import app.rosa.assistant.data.Role
import app.rosa.assistant.ui.theme.RosaDimens

/**
 * One bubble of the transcript: who speaks, the text, and its actions. A reply can be read aloud,
 * or stopped while Rosa speaks; the failed last turn offers Retry.
 */
@Composable
internal fun HomeMessageItem(messages: List<ChatMessage>, vm: RosaViewModel, i: Int) {
    val message = messages[i]
    val fromUser = message.role == Role.USER
    val voiceState by vm.voiceState.collectAsStateWithLifecycle()
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (fromUser) Alignment.End else Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f),
            shape = MaterialTheme.shapes.medium,
            color = when {
                message.isError -> colors.errorContainer
                fromUser -> colors.primaryContainer
                else -> colors.surface
            },
            contentColor = if (message.isError) colors.onErrorContainer else colors.onSurface,
            border = BorderStroke(if (message.isError) 2.dp else 1.dp, if (message.isError) colors.error else colors.outline),
        ) {
            Column(Modifier.padding(RosaDimens.cardPadding)) {
                val who = stringResource(if (fromUser) R.string.cd_message_from_you else R.string.cd_message_from_rosa)
                Text(
                    stringResource(if (fromUser) R.string.home_you else R.string.home_rosa),
                    modifier = Modifier.semantics { contentDescription = who },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (message.isError) colors.error else colors.secondary,
                )
                Text(message.text, style = MaterialTheme.typography.bodyLarge)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!fromUser && !message.isError) {
                // While Rosa speaks, the reply's action stops her instead of reading again.
                if (voiceState == VoiceState.SPEAKING) {
                    MessageAction(stringResource(R.string.home_stop_reading)) { vm.stopSpeaking() }
                } else {
                    MessageAction(stringResource(R.string.home_read_aloud), SpeakMessageAction(vm, message))
                }
            }
            // Only the failed last turn can be sent again.
            if (message.isError && i == messages.lastIndex) {
                MessageAction(stringResource(R.string.home_retry), RetryLastAction(vm))
            }
        }
    }
}

@Composable
private fun MessageAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.heightIn(min = RosaDimens.minTouch)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}
