package app.rosa.assistant.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.rosa.assistant.R
import app.rosa.assistant.VoiceState
import app.rosa.assistant.ui.theme.RosaDimens

/** The few icons the app uses, all from material-icons-core. */
object AppIcons {
    val Refresh: ImageVector = Icons.Filled.Refresh
    val Settings: ImageVector = Icons.Filled.Settings
    val Close: ImageVector = Icons.Filled.Close
    val ArrowBack: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val Send: ImageVector = Icons.AutoMirrored.Filled.Send
}

@Composable
fun AppIcon(icon: ImageVector, contentDescription: String?, tint: Color, modifier: Modifier = Modifier) {
    Icon(imageVector = icon, contentDescription = contentDescription, tint = tint, modifier = modifier)
}

/** Full-width message strip; a polite live region, so screen readers announce it. */
@Composable
fun NoticeBanner(text: String, isError: Boolean = false, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.small,
        color = if (isError) colors.errorContainer else colors.primaryContainer,
        contentColor = if (isError) colors.onErrorContainer else colors.onPrimaryContainer,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}

/** "Rosa" in serif; with [showSubtitle] larger and underlined by a short accent bar. One node. */
@Composable
fun RosaWordmark(showSubtitle: Boolean = false, contentDescription: String) {
    Column(modifier = Modifier.clearAndSetSemantics { this.contentDescription = contentDescription }) {
        Text(
            "Rosa",
            color = MaterialTheme.colorScheme.primary,
            style = if (showSubtitle) MaterialTheme.typography.displayLarge else MaterialTheme.typography.displayMedium,
        )
        if (showSubtitle) {
            Box(
                Modifier
                    .padding(top = 4.dp)
                    .size(width = 56.dp, height = 4.dp)
                    .background(MaterialTheme.colorScheme.secondary, CircleShape),
            )
        }
    }
}

/**
 * The big round talk button. Its fill follows [state]; while listening a halo grows with
 * [level] (0..1). Clickable in every state.
 */
@Composable
fun TalkButton(state: VoiceState, level: Float, onClick: () -> Unit, contentDescription: String) {
    val colors = MaterialTheme.colorScheme
    val speaking = state == VoiceState.SPEAKING
    val fill by animateColorAsState(
        when (state) {
            VoiceState.IDLE -> colors.primary
            VoiceState.LISTENING -> colors.secondary
            VoiceState.THINKING -> colors.outline
            VoiceState.SPEAKING -> colors.primaryContainer
        },
        label = "talkFill",
    )
    // Dark text on light fills (the outline grey of THINKING included), white on dark ones.
    val word = if (fill.luminance() > 0.2f) colors.onPrimaryContainer else colors.onPrimary
    val halo by animateFloatAsState(
        if (state == VoiceState.LISTENING) level.coerceIn(0f, 1f) else 0f,
        label = "talkHalo",
    )
    val haloColor = colors.secondary
    Box(
        modifier = Modifier.size(184.dp).drawBehind {
            if (state == VoiceState.LISTENING) {
                val r = 70.dp.toPx() * (1.08f + 0.22f * halo)
                drawCircle(haloColor.copy(alpha = 0.22f), radius = r)
                drawCircle(haloColor, radius = r, style = Stroke(3.dp.toPx()))
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(140.dp)
                .clip(CircleShape)
                .background(fill)
                .then(if (speaking) Modifier.border(4.dp, colors.primary, CircleShape) else Modifier)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { this.contentDescription = contentDescription },
            contentAlignment = Alignment.Center,
        ) {
            // Placeholder art: the fill tells the states apart, one word names the button.
            Text(
                stringResource(R.string.speech_permission_title),
                color = word,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
    }
}

/** A help preset card; [active] gets primaryContainer and a thick primary border. */
@Composable
fun HelpTile(
    title: String,
    subtitle: String,
    iconName: String,
    active: Boolean,
    onClick: () -> Unit,
    contentDescription: String,
) {
    val colors = MaterialTheme.colorScheme
    SelectCard(
        selected = active,
        role = Role.Button,
        onClick = onClick,
        modifier = Modifier.semantics { this.contentDescription = contentDescription },
    ) {
        Box(
            Modifier.size(40.dp).background(if (active) colors.primary else colors.secondaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                iconName.take(1).uppercase(),
                color = if (active) colors.onPrimary else colors.onSecondaryContainer,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A radio-style option card. [textScale] scales the label, [previewScale] the optional [preview]
 * line, so each option can show its own text size.
 */
@Composable
fun ChoiceCard(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    preview: String? = null,
    previewScale: Float = 1f,
    textScale: Float = 1f,
) {
    SelectCard(selected = selected, role = Role.RadioButton, onClick = onClick) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.titleSmall.scaled(textScale))
            if (preview != null) {
                Text(
                    preview,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.scaled(previewScale),
                )
            }
        }
    }
}

/** Shared frame of HelpTile and ChoiceCard: one selectable, merged node. */
@Composable
private fun SelectCard(
    selected: Boolean,
    role: Role,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.small
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RosaDimens.minTouch)
            .clip(shape)
            .selectable(selected = selected, role = role, onClick = onClick)
            .then(modifier),
        shape = shape,
        color = if (selected) colors.primaryContainer else colors.surface,
        contentColor = if (selected) colors.onPrimaryContainer else colors.onSurface,
        border = BorderStroke(if (selected) 3.dp else 1.dp, if (selected) colors.primary else colors.outline),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}

private fun TextStyle.scaled(f: Float) = copy(fontSize = fontSize * f, lineHeight = lineHeight * f)

@Composable
fun PrimaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = RosaDimens.buttonHeight),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/** Outlined full-width button; [destructive] turns text and border to the error color. */
@Composable
fun SecondaryButton(label: String, onClick: () -> Unit, enabled: Boolean = true, destructive: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    val accent = if (destructive) colors.error else colors.primary
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = RosaDimens.buttonHeight),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(2.dp, if (enabled) accent else colors.outline),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = accent),
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 12.dp).semantics { heading() },
    )
}
