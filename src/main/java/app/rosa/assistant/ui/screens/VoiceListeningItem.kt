/*
 * Draws the lazy-list item for the voice transcript from two State holders read during
 * composition. It recomposes when the voice state changes or new partial text arrives. Outside
 * LISTENING it emits nothing.
 */
package app.rosa.assistant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.rosa.assistant.R
import app.rosa.assistant.VoiceState

/**
 * The live partial transcript line, shown only while listening; falls back
 * to a listening hint while nothing has been recognized yet.
 */
internal class VoiceListeningItem(
    private val voiceState: State<VoiceState>,
    private val partial: State<String>,
) {

    @Composable
    fun LazyItemScope.Content() {
        // When the state moves away from LISTENING, the next recomposition removes the line
        // entirely.
        if (voiceState.value == VoiceState.LISTENING) {
            // ifBlank treats whitespace-only partial text as empty, so a partial of " " shows the
            // hint instead of a blank line.
            Text(
                partial.value.ifBlank { stringResource(R.string.speech_listening_hint) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
        }
    }
}
