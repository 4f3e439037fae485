/*
 * Draws one lazy-list item for an empty conversation. The message list, remote config and active
 * preset are read through State holders during composition, so the item recomposes whenever any of
 * them changes. The language and tile preference are read from prefs. Each tile tap goes through
 * selectPreset to the view model, which owns the selected preset; this class only reads that
 * selection back through activePreset.
 */
package app.rosa.assistant.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rosa.assistant.R
import app.rosa.assistant.RosaViewModel
import app.rosa.assistant.data.ChatMessage
import app.rosa.assistant.data.HelpPreset
import app.rosa.assistant.data.RemoteConfig
import app.rosa.assistant.data.UserPrefs
import app.rosa.assistant.ui.components.HelpTile
import app.rosa.assistant.ui.theme.RosaDimens

/**
 * The empty state, shown only while the conversation is empty: the localized
 * greeting from the remote config (falling back to a hint when blank), then
 * the help preset tiles when tiles are enabled and presets are available.
 * Tapping a tile toggles it as the active preset (see [selectPreset]).
 */
internal class HomeEmptyStateItem(
    private val messages: State<List<ChatMessage>>,
    private val prefs: UserPrefs,
    private val config: State<RemoteConfig>,
    private val vm: RosaViewModel,
    private val activePreset: State<HelpPreset?>,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Reading messages.value subscribes this item to the list, so when the first message
        // arrives it recomposes and draws nothing.
        if (messages.value.isNotEmpty()) return

        Column {
        Spacer(Modifier.height(8.dp))
        // The greeting is resolved for prefs.language; a blank result, including whitespace only,
        // falls back to the hint string.
        val greeting = config.value.greeting.forLanguage(prefs.language)
            .ifBlank { stringResource(R.string.home_empty_hint) }
        Text(
            greeting,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall
        )
        // All three conditions must hold. For example, with presets present but showPresets false,
        // the header and tiles are hidden and only the greeting remains.
        if (prefs.showTiles && config.value.showPresets && config.value.presets.isNotEmpty()) {
            Spacer(Modifier.height(RosaDimens.gapLarge))
            Text(
                stringResource(R.string.home_help_tiles_title),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.height(12.dp))
            config.value.presets.forEach { p ->
                val title = p.title.forLanguage(prefs.language)
                val subtitle = p.subtitle.forLanguage(prefs.language)
                // Matching by slug rather than by identity keeps a tile active even when the
                // config delivers a new preset object with the same slug.
                val isActive = activePreset.value?.slug == p.slug
                HelpTile(
                    title = title,
                    subtitle = subtitle,
                    iconName = p.icon,
                    active = isActive,
                    onClick = remember(vm, activePreset, p) { { selectPreset(vm, p, activePreset) } },
                    contentDescription = stringResource(R.string.cd_help_tile, title, subtitle)
                )
                Spacer(Modifier.height(12.dp))
            }
        }
        }
    }

    /** Tapping the active tile clears the selection; any other tile becomes active. */
    private fun selectPreset(vm: RosaViewModel, p: HelpPreset, activePreset: State<HelpPreset?>) {
        // With "a" active, tapping "a" sends null; tapping "b" sends preset "b".
        vm.selectPreset(if (activePreset.value?.slug == p.slug) null else p)
    }
}
