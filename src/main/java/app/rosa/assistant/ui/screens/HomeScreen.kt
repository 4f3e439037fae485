/*
 * Draws the assistant's home screen from state the view model exposes as flows. It reads them as
 * Compose state, and only after the preferences value has arrived. A top bar, transient banners, a
 * lazy transcript, an optional preset chip and one of two bottom areas sit in a column. The bottom
 * area is either a talk button or a typing row, switched by a saved flag. Taps, sends and
 * permission results go back to the view model. Two keyed effects keep the transcript scrolled to
 * its end and clear notices after a delay.
 */
package app.rosa.assistant.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.rosa.assistant.R
import app.rosa.assistant.RosaViewModel
import app.rosa.assistant.UiNotice
import app.rosa.assistant.VoiceState
import app.rosa.assistant.data.Role
import app.rosa.assistant.ui.components.AppIcon
import app.rosa.assistant.ui.components.AppIcons
import app.rosa.assistant.ui.components.NoticeBanner
import app.rosa.assistant.ui.components.RosaWordmark
import app.rosa.assistant.ui.components.TalkButton
import app.rosa.assistant.ui.theme.RosaDimens
import kotlinx.coroutines.delay

/**
 * The main voice screen: a conversation transcript above a talk button, with a
 * typing fallback. Settings is opened from the top bar.
 */
@Composable
fun HomeScreen(vm: RosaViewModel, onOpenSettings: () -> Unit) {
    // Each flow is read with collectAsStateWithLifecycle, so collection pauses while the screen's
    // lifecycle is below STARTED and resumes with the latest value.
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    // The whole screen renders nothing while preferences are still null; every later line may rely
    // on p being non-null, including the preset chip's language lookup.
    val p = prefs ?: return
    val messages by vm.messages.collectAsStateWithLifecycle()
    val voiceState by vm.voiceState.collectAsStateWithLifecycle()
    val level by vm.speechInput.level.collectAsStateWithLifecycle()
    val partial by vm.speechInput.partial.collectAsStateWithLifecycle()
    val config by vm.config.collectAsStateWithLifecycle()
    val activePreset by vm.activePreset.collectAsStateWithLifecycle()
    val mockMode by vm.serverMock.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()

    // Both values are saved with rememberSaveable, so the chosen input mode and any half-typed
    // text survive rotation and activity recreation.
    var typingMode by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }

    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The same list state drives the LazyColumn below and the auto-scroll effect, which is what
    // lets the effect move the transcript.
    val listState = rememberLazyListState()
    // The launcher is registered during composition and only launched from the talk button. A
    // grant goes straight on to the mic tap, and a refusal is reported to the view model instead.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) vm.onMicTapped() else vm.onMicPermissionDenied()
    }

    // Keyed on both the message count and the voice state, so a new message or a state change such
    // as IDLE to LISTENING restarts the effect and cancels any scroll still animating. With no
    // messages the greeting stays in view and nothing scrolls.
    LaunchedEffect(messages.size, voiceState) {
        // Index messages.size + 1 is the trailing "partial" item after the greeting and the messages.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size + 1)
    }
    // A new notice value restarts this effect, cancelling the pending delay so each notice gets
    // its own full six seconds. Clearing the notice early restarts it with null, which does
    // nothing.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(6_000)
            vm.clearNotice()
        }
    }

    // The background is applied before the insets padding, so it still fills behind the system
    // bars and keyboard. The content itself is pushed inside the safe area and above the IME.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // Top bar: wordmark on the left, new-conversation and settings actions on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = RosaDimens.screenPadding, top = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RosaWordmark(contentDescription = stringResource(R.string.cd_rosa_logo))
            Spacer(Modifier.weight(1f))
            // Starting a new conversation is offered only when there is something to clear.
            if (messages.isNotEmpty()) {
                IconButton(
                    onClick = { vm.newConversation() },
                    modifier = Modifier.size(RosaDimens.minTouch),
                ) {
                    AppIcon(
                        icon = AppIcons.Refresh,
                        contentDescription = stringResource(R.string.home_new_conversation),
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
            }
            // Settings is always one tap away from the home screen.
            IconButton(onClick = onOpenSettings, modifier = Modifier.size(RosaDimens.minTouch)) {
                AppIcon(
                    icon = AppIcons.Settings,
                    contentDescription = stringResource(R.string.cd_open_settings),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
            }
        }

        // Short-lived notices; the effect above clears them after a few seconds.
        AnimatedVisibility(
            visible = notice != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The null branch is required for the when to be exhaustive. It is also what renders
            // during the fade-out, because by then the notice has already been cleared and the
            // banner shows empty text while fading.
            val noticeText = when (notice) {
                UiNotice.SpeechUnavailable -> stringResource(R.string.speech_not_available)
                UiNotice.SpeechNoMatch -> stringResource(R.string.speech_no_match)
                UiNotice.MicDenied -> stringResource(R.string.speech_permission_denied)
                UiNotice.Deleted -> stringResource(R.string.settings_deleted)
                UiNotice.TtsUnavailable -> stringResource(R.string.tts_not_available)
                null -> ""
            }
            NoticeBanner(
                text = noticeText,
                modifier = Modifier.padding(horizontal = RosaDimens.screenPadding, vertical = 8.dp),
            )
        }

        // Shown while the view model reports the mock server.
        if (mockMode) {
            // isError gives this banner error styling, unlike the transient notices above.
            NoticeBanner(
                text = stringResource(R.string.home_mock_notice),
                isError = true,
                modifier = Modifier.padding(horizontal = RosaDimens.screenPadding, vertical = 6.dp),
            )
        }

        // Conversation transcript, filling the remaining height.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = RosaDimens.screenPadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The greeting, every message id and "partial" together form the LazyColumn's keys,
            // which must be unique. A message id equal to another id, or to either fixed key,
            // would be a duplicate key.
            item(key = "greeting") {
                // The values passed in through rememberUpdatedState are State holders rather than
                // snapshots, so the item reads the latest messages, config and preset without
                // being rebuilt. Preferences go in as the plain non-null value.
                val greeting = HomeEmptyStateItem(
                    messages = rememberUpdatedState(messages),
                    prefs = p,
                    config = rememberUpdatedState(config),
                    vm = vm,
                    activePreset = rememberUpdatedState(activePreset),
                )
                // Content is an extension called with the item object as receiver, so it runs
                // inside this item's composition.
                with(greeting) { Content() }
            }
            // Items are addressed by index into the list from this composition. Keying by id lets
            // Compose keep each row's state when messages are added or removed.
            items(messages.size, key = { messages[it].id }) { i ->
                HomeMessageItem(messages = messages, vm = vm, i = i)
            }
            item(key = "partial") {
                // This trailing item always exists at index messages.size + 1 (e.g. 3 messages →
                // index 4), which is the target of the scroll effect. It receives live voice state
                // and partial transcript through State holders.
                with(VoiceListeningItem(rememberUpdatedState(voiceState), rememberUpdatedState(partial))) { Content() }
            }
        }

        // Active-preset chip just above the talk area.
        activePreset?.let { preset ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = RosaDimens.screenPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The chip appears only while a preset is active. It is drawn as a pill-shaped
                // surface with the preset's title resolved for the current language.
                Surface(
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = CircleShape,
                ) {
                    Row(
                        modifier = Modifier.padding(start = 18.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(
                                R.string.home_preset_active,
                                preset.title.forLanguage(p.language),
                            ),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Clearing passes null to the view model, which is how "no preset" is
                        // expressed; the chip disappears once activePreset emits null.
                        IconButton(
                            onClick = { vm.selectPreset(null) },
                            modifier = Modifier.size(48.dp),
                        ) {
                            AppIcon(
                                icon = AppIcons.Close,
                                contentDescription = stringResource(R.string.home_preset_clear),
                                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }
                }
            }
        }
        // Only one input area exists at a time: the voice controls while typingMode is false, the
        // text row otherwise.
        if (!typingMode) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // THINKING and SPEAKING share one accessibility description; only IDLE and
                // LISTENING get their own.
                val micContentDescription = when (voiceState) {
                    VoiceState.IDLE -> stringResource(R.string.cd_mic_idle)
                    VoiceState.LISTENING -> stringResource(R.string.cd_mic_listening)
                    else -> stringResource(R.string.cd_mic_busy)
                }
                // Permission is rechecked on every tap rather than cached, since the user can
                // revoke it in system settings. Missing permission while IDLE launches the
                // request. In any other state the tap goes straight to the view model whether or
                // not permission is held. A granted IDLE tap also goes straight through.
                TalkButton(
                    state = voiceState,
                    level = level,
                    onClick = {
                        val hasPermission = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (!hasPermission && voiceState == VoiceState.IDLE) {
                            // Ask first; the permission callback taps the mic once granted.
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            vm.onMicTapped()
                        }
                    },
                    contentDescription = micContentDescription,
                )
                // This when has no else branch, so it must list every VoiceState value; adding a
                // state requires a label here.
                val stateLabel = when (voiceState) {
                    VoiceState.IDLE -> stringResource(R.string.home_talk_button)
                    VoiceState.LISTENING -> stringResource(R.string.home_talk_button_listening)
                    VoiceState.THINKING -> stringResource(R.string.home_talk_button_thinking)
                    VoiceState.SPEAKING -> stringResource(R.string.home_talk_button_speaking)
                }
                Text(
                    text = stateLabel,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .semantics { contentDescription = "" }, // replaces the spoken label with an empty description
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                )

                // The fixed gap separates the state label from the secondary actions row.
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Switching to typing only flips the saved flag; the talk area leaves
                    // composition and the typing row replaces it.
                    TextButton(
                        onClick = { typingMode = true },
                        modifier = Modifier.heightIn(min = RosaDimens.minTouch),
                    ) {
                        Text(
                            text = stringResource(R.string.home_type_instead),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // "Repeat" is shown only when at least one non-error assistant reply exists
                    // and nothing is being heard, processed or spoken. A transcript whose only
                    // assistant messages are errors hides it.
                    if (messages.any { it.role == Role.ASSISTANT && !it.isError } &&
                        voiceState == VoiceState.IDLE
                    ) {
                        TextButton(
                            onClick = { vm.repeatLastAnswer() },
                            modifier = Modifier.heightIn(min = RosaDimens.minTouch),
                        ) {
                            Text(
                                text = stringResource(R.string.home_repeat),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
        } else {
            // Typing fallback: back-to-voice button, text field and send button.
            // The keyboard's send action and the send button follow one rule.
            val canSend = draft.isNotBlank() && voiceState != VoiceState.THINKING
            // canSend, computed just above, is shared by the keyboard action, the send button's
            // enabled flag and its background colour. For example, a draft of "   " is blank and
            // disables all three, and any draft is refused while THINKING.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = RosaDimens.screenPadding, vertical = 12.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Going back to voice hides the keyboard explicitly, because the text field leaves
                // composition. The draft is kept, so reopening typing mode restores it.
                IconButton(
                    onClick = {
                        typingMode = false
                        keyboard?.hide()
                    },
                    modifier = Modifier.size(RosaDimens.minTouch),
                ) {
                    AppIcon(
                        icon = AppIcons.ArrowBack,
                        contentDescription = stringResource(R.string.cd_close_keyboard),
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
                // maxLines = 4 lets the field grow to four lines before it scrolls, starting at
                // least one button height tall.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f).heightIn(min = RosaDimens.buttonHeight),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    placeholder = { Text(stringResource(R.string.home_type_hint)) },
                    shape = MaterialTheme.shapes.medium,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = {
                        if (canSend) {
                            // The draft is cleared only after it is handed to send, and only when
                            // canSend holds. The IME's Send key is therefore a no-op for blank
                            // text or while THINKING.
                            vm.send(draft)
                            draft = ""
                        }
                    }),
                    maxLines = 4,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // The circular backdrop mirrors canSend: primary when sending is possible, outline
                // otherwise. Disabled sends thus look greyed out even though the icon tint stays
                // the same.
                Box(
                    modifier = Modifier
                        .size(RosaDimens.buttonHeight)
                        .background(
                            if (canSend) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.outline
                            },
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Because enabled is canSend, clicks arrive only when the draft is non-blank
                    // and the state is not THINKING. The blank check inside onClick repeats part
                    // of that rule.
                    IconButton(
                        onClick = {
                            if (draft.isNotBlank()) {
                                vm.send(draft)
                                draft = ""
                            }
                        },
                        enabled = canSend,
                        modifier = Modifier.size(RosaDimens.buttonHeight),
                    ) {
                        // onPrimary is used as the icon tint so it contrasts with the
                        // primary-coloured circle behind it.
                        AppIcon(
                            icon = AppIcons.Send,
                            contentDescription = stringResource(R.string.cd_send),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
            }
        }
    }
}
