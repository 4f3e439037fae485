/*
 * Draws the settings screen from two view-model flows: stored preferences and the state of the
 * server connection check. It sends every change back through view-model setters and keeps only
 * two values locally: the server URL being typed and whether the delete dialog is open. Both
 * survive recreation through saveable state. Each block of controls sits inside a SettingsGroup
 * card, and each on/off option uses ToggleRow, where tapping anywhere on the row flips the switch.
 * Deleting data takes two steps: a button opens a confirmation dialog, and confirming clears the
 * conversations and then leaves through onBack.
 */
package app.rosa.assistant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.rosa.assistant.BuildConfig
import app.rosa.assistant.ConnectionCheck
import app.rosa.assistant.R
import app.rosa.assistant.RosaViewModel
import app.rosa.assistant.data.AppLanguage
import app.rosa.assistant.data.TextSize
import app.rosa.assistant.ui.components.ChoiceCard
import app.rosa.assistant.ui.components.NoticeBanner
import app.rosa.assistant.ui.components.SecondaryButton
import app.rosa.assistant.ui.components.SectionTitle
import app.rosa.assistant.ui.theme.RosaColors
import app.rosa.assistant.ui.theme.RosaDimens

@Composable
fun SettingsScreen(vm: RosaViewModel, onBack: () -> Unit, onRerunSetup: () -> Unit) {
    // While prefs is still null the function returns before drawing anything, including the delete
    // dialog, and it draws again once the flow emits a value. Everything below can therefore read
    // prefs without null checks.
    val prefs = vm.prefs.collectAsStateWithLifecycle().value ?: return
    val connection by vm.connection.collectAsStateWithLifecycle()
    // The saved draft is keyed on the stored URL. If prefs.serverUrl changes, the draft resets to
    // the new stored value and any unsaved typing is dropped. Otherwise the typed text survives
    // rotation. This screen hands the draft only to testConnection.
    var urlDraft by rememberSaveable(prefs.serverUrl) { mutableStateOf(prefs.serverUrl) }
    // This flag is saveable, so an open confirmation dialog reopens after a configuration change
    // instead of silently closing.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
    ) {
        // The header row sits outside the scrolling column, so the back button and the title stay
        // visible while the sections scroll.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = RosaDimens.screenPadding, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(RosaDimens.minTouch),
            ) { Text("←") }
            Text(
                stringResource(R.string.settings_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { heading() },
            )
        }
        // Sections are spaced 12dp apart. Gaps inside a group use explicit Spacers because
        // SettingsGroup's Column has no arrangement.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = RosaDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionTitle(stringResource(R.string.settings_section_display))

            SettingsGroup {
                Text(
                    stringResource(R.string.settings_language),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(10.dp))
                // A card shows as selected only when the stored language matches. Tapping a card
                // changes the highlight only after the view model updates prefs.
                ChoiceCard(
                    label = stringResource(R.string.language_de),
                    selected = prefs.language == AppLanguage.DE,
                    onClick = { vm.setLanguage(AppLanguage.DE) },
                )
                Spacer(Modifier.height(10.dp))
                ChoiceCard(
                    label = stringResource(R.string.language_en),
                    selected = prefs.language == AppLanguage.EN,
                    onClick = { vm.setLanguage(AppLanguage.EN) },
                )
            }

            SettingsGroup {
                Text(
                    stringResource(R.string.settings_textsize),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(10.dp))
                // Builds one card per TextSize entry in declaration order, with a spacer before
                // every card except the first. textScale is relative to the current setting, so
                // the selected card always gets 1.0. For example, if the current scale were 1.25,
                // an option with scale 1.5 would get 1.2 and one with scale 1.0 would get 0.8.
                TextSize.entries.forEachIndexed { i, ts ->
                    if (i > 0) Spacer(Modifier.height(10.dp))
                    ChoiceCard(
                        label = textSizeLabel(ts),
                        selected = prefs.textSize == ts,
                        onClick = { vm.setTextSize(ts) },
                        textScale = ts.scale / prefs.textSize.scale,
                    )
                }
            }

            SettingsGroup {
                ToggleRow(
                    title = stringResource(R.string.settings_contrast),
                    subtitle = stringResource(R.string.settings_contrast_desc),
                    checked = prefs.highContrast,
                    onChange = { vm.setHighContrast(it) },
                )
            }

            SectionTitle(stringResource(R.string.settings_section_voice))

            SettingsGroup {
                // These voice toggles pass a null subtitle, so ToggleRow draws only the title
                // line.
                ToggleRow(
                    title = stringResource(R.string.settings_auto_speak),
                    subtitle = null,
                    checked = prefs.autoSpeak,
                    onChange = { vm.setAutoSpeak(it) },
                )
                Spacer(Modifier.height(6.dp))
                ToggleRow(
                    title = stringResource(R.string.settings_show_tiles),
                    subtitle = null,
                    checked = prefs.showTiles,
                    onChange = { vm.setShowTiles(it) },
                )
            }

            SectionTitle(stringResource(R.string.settings_section_connection))

            SettingsGroup {
                Text(
                    stringResource(R.string.settings_server_url),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.settings_server_url_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                // The field writes only to urlDraft. singleLine and the URI keyboard type limit
                // input to one line and bring up a URL-style keyboard.
                OutlinedTextField(
                    value = urlDraft,
                    onValueChange = { urlDraft = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = RosaDimens.buttonHeight),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    shape = MaterialTheme.shapes.small,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // The button is disabled while a check is running, so a second check cannot start,
                // and while the draft is blank. Text made only of spaces counts as blank.
                SecondaryButton(
                    label = stringResource(R.string.settings_server_test),
                    onClick = { vm.testConnection(urlDraft) },
                    enabled = connection != ConnectionCheck.Checking && urlDraft.isNotBlank(),
                )
                // The connection value is copied into c so that the Ok branch can smart-cast and
                // read mock.
                when (val c = connection) {
                    is ConnectionCheck.Ok -> {
                        Spacer(Modifier.height(10.dp))
                        // A mock result uses the mock text and is styled as an error banner. A
                        // real success shows the normal banner. In both cases the banner appears
                        // only for the Ok state.
                        NoticeBanner(
                            text = stringResource(
                                if (c.mock) R.string.settings_server_ok_mock else R.string.settings_server_ok,
                            ),
                            isError = c.mock,
                        )
                    }
                    ConnectionCheck.Checking -> {
                        Spacer(Modifier.height(10.dp))
                        // While a check is running, an ellipsis stands in for the result.
                        Text("…", style = MaterialTheme.typography.bodyMedium)
                    }
                    ConnectionCheck.Failed -> {
                        Spacer(Modifier.height(10.dp))
                        // A failed check draws its own error-container surface instead of
                        // NoticeBanner.
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.errorContainer,
                        ) {
                            Text(
                                stringResource(R.string.settings_server_fail),
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                    // In the Idle state nothing is drawn below the button, and no extra spacer is
                    // added.
                    ConnectionCheck.Idle -> {}
                }
            }

            SectionTitle(stringResource(R.string.settings_section_privacy))

            SettingsGroup {
                Text(
                    stringResource(R.string.settings_privacy_body),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // This button only opens the confirmation dialog. Nothing is deleted until the
                // dialog's confirm button is pressed.
                SecondaryButton(
                    label = stringResource(R.string.settings_delete_data),
                    onClick = { confirmDelete = true },
                    destructive = true,
                )
            }

            SettingsGroup {
                // Passes the caller's callback straight through. This screen changes no state of
                // its own for a setup rerun.
                SecondaryButton(
                    label = stringResource(R.string.settings_reset_setup),
                    onClick = onRerunSetup,
                )
            }

            // The about line formats the string resource with the build's version name.
            Text(
                stringResource(R.string.settings_about, BuildConfig.VERSION_NAME),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // Leaves extra space at the bottom so the last text is not flush against the screen
            // edge when the list is scrolled to the end.
            Spacer(Modifier.height(RosaDimens.gapLarge))
        }
    }

    // The dialog is declared after the main Column and is shown only while the flag is set.
    // Tapping outside, pressing back or pressing the dismiss button clears the flag without
    // deleting anything. The confirm button first clears the flag, then asks the view model to
    // delete all conversations, then calls onBack to leave the screen.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        vm.deleteAllConversations()
                        onBack()
                    },
                    modifier = Modifier.heightIn(min = RosaDimens.minTouch),
                ) { Text(stringResource(R.string.settings_delete_yes)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete = false },
                    modifier = Modifier.heightIn(min = RosaDimens.minTouch),
                ) {
                    // Both dialog buttons are at least RosaDimens.minTouch tall, which keeps them
                    // easy to hit like the other controls here.
                    Text(stringResource(R.string.settings_delete_no))
                }
            },
            title = { Text(stringResource(R.string.settings_delete_confirm_title)) },
            text = { Text(stringResource(R.string.settings_delete_confirm_body)) },
            shape = MaterialTheme.shapes.large,
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/**
 * Wraps a settings block in a full-width card with a 1dp outline and medium corners. The content
 * goes into a padded Column, so children stack vertically in the order they are emitted.
 */
@Composable
private fun SettingsGroup(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(modifier = Modifier.padding(RosaDimens.cardPadding)) { content() }
    }
}

/**
 * Draws a title, an optional subtitle and a switch as one control. The whole row is toggleable
 * with Role.Switch, so accessibility services announce it as a switch. A tap anywhere on the row
 * calls onChange with the opposite of checked, and the new state appears only when the caller
 * passes a new checked value.
 */
@Composable
private fun ToggleRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The row is at least RosaDimens.minTouch tall even with a single short title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RosaDimens.minTouch)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1f the text column takes all the width the switch does not use, so the
        // switch stays at the right edge and long titles wrap instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
            // The subtitle line is left out only when it is null. An empty string would still add
            // an empty Text.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Keeps a 16dp gap between the text and the switch so wrapped text never runs into it.
        Spacer(Modifier.width(16.dp))
        // The whole row is toggleable, so the switch itself takes no clicks.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                checkedTrackColor = MaterialTheme.colorScheme.primary,
                uncheckedTrackColor = RosaColors.line,
                uncheckedThumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
    }
}
