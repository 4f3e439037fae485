/*
 * Shows a four-step first-run flow whose position is a saveable step index that the Continue and
 * Back buttons and the system back gesture move up and down. The language and text-size steps
 * write choices through the view model's setters. Their cards show as selected by reading the
 * preferences flow. Nothing renders until that flow delivers non-null preferences. The last step's
 * button hands control to the caller through onFinished, and the step index is left where it is.
 * The private helpers draw the step title and body and the progress row, and textSizeLabel maps
 * each TextSize to its label.
 */
package app.rosa.assistant.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.rosa.assistant.R
import app.rosa.assistant.RosaViewModel
import app.rosa.assistant.data.AppLanguage
import app.rosa.assistant.data.TextSize
import app.rosa.assistant.ui.components.ChoiceCard
import app.rosa.assistant.ui.components.PrimaryButton
import app.rosa.assistant.ui.components.RosaWordmark
import app.rosa.assistant.ui.components.SecondaryButton
import app.rosa.assistant.ui.theme.RosaDimens

/**
 * First-run wizard: one step at a time with progress dots, back navigation,
 * and a closing note about family setup.
 */
@Composable
fun OnboardingScreen(vm: RosaViewModel, onFinished: () -> Unit) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    // While preferences are still null the composable returns before emitting anything, so the
    // screen stays empty until they arrive.
    val p = prefs ?: return
    // The step index survives configuration changes and stays in the range 0 to STEPS - 1, because
    // Continue only increments below the last step and Back only decrements above zero.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // At step 0 the handler is disabled, so a back press goes to whatever handler or activity
    // behaviour sits beneath it.
    BackHandler(enabled = step > 0) { step-- }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().padding(horizontal = RosaDimens.screenPadding),
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(RosaDimens.gapLarge))
        RosaWordmark(showSubtitle = true, contentDescription = stringResource(R.string.cd_rosa_logo))
        Spacer(Modifier.height(RosaDimens.gap))
        StepDots(current = step)
        Spacer(Modifier.height(RosaDimens.gapLarge))

        // Direction comes from comparing the old and new step. Going from 1 to 2 slides the new
        // page in from a third of the width on the right and pushes the old one left, and going
        // back mirrors this. weight(1f) gives this area the leftover height so the buttons stay at
        // the bottom.
        AnimatedContent(targetState = step, modifier = Modifier.weight(1f), label = "onboarding",
            transitionSpec = {
                val forward = targetState > initialState
                (slideInHorizontally { if (forward) it / 3 else -it / 3 } + fadeIn()) togetherWith
                    (slideOutHorizontally { if (forward) -it / 3 else it / 3 } + fadeOut())
            }) { s ->
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The branch uses the animated value s rather than step, so the outgoing page
                // keeps drawing its own content while it animates away. The else branch is the
                // final step.
                when (s) {
                    0 -> StepText(stringResource(R.string.onboarding_welcome_title), stringResource(R.string.onboarding_welcome_body))
                    1 -> {
                        StepText(stringResource(R.string.onboarding_language_title), stringResource(R.string.onboarding_language_body))
                        Spacer(Modifier.height(RosaDimens.gap))
                        // Selection follows the collected preferences, so the highlight moves only
                        // once the new language comes back through the flow.
                        ChoiceCard(stringResource(R.string.language_de), p.language == AppLanguage.DE, { vm.setLanguage(AppLanguage.DE) })
                        Spacer(Modifier.height(12.dp))
                        ChoiceCard(stringResource(R.string.language_en), p.language == AppLanguage.EN, { vm.setLanguage(AppLanguage.EN) })
                    }
                    2 -> {
                        StepText(stringResource(R.string.onboarding_textsize_title), stringResource(R.string.onboarding_textsize_body))
                        Spacer(Modifier.height(RosaDimens.gap))
                        TextSize.entries.forEach { ts ->
                            ChoiceCard(
                                label = textSizeLabel(ts),
                                selected = p.textSize == ts,
                                onClick = { vm.setTextSize(ts) },
                                preview = stringResource(R.string.onboarding_textsize_sample),
                                previewScale = ts.scale / p.textSize.scale,
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                    else -> {
                        StepText(stringResource(R.string.onboarding_ready_title), stringResource(R.string.onboarding_ready_body))
                        Spacer(Modifier.height(RosaDimens.gapLarge))
                        Text(stringResource(R.string.onboarding_family_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(RosaDimens.gap))
            }
        }

        Spacer(Modifier.height(RosaDimens.gap))
        // With four steps, steps 0 to 2 show Continue, and only step 3 shows the start button.
        if (step < STEPS - 1) {
            PrimaryButton(stringResource(R.string.action_continue), onClick = { step++ })
        } else {
            PrimaryButton(stringResource(R.string.action_start), onClick = onFinished)
        }
        Spacer(Modifier.height(12.dp))
        if (step > 0) SecondaryButton(stringResource(R.string.action_back), onClick = { step-- })
        else Spacer(Modifier.height(RosaDimens.buttonHeight)) // keep layout stable across steps
        Spacer(Modifier.height(RosaDimens.gapLarge))
    }
}

/**
 * This count drives the dots, the spoken progress and the last-step check. It has to match the
 * when branches, where else is the closing step, so a new step needs its own branch before else.
 */
private const val STEPS = 4

@Composable
private fun StepText(title: String, body: String) {
    // Heading semantics let screen-reader users jump straight to each step's title.
    Text(title, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.semantics { heading() })
    Spacer(Modifier.height(RosaDimens.gap))
    Text(body, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
}

@Composable
private fun StepDots(current: Int) {
    Row(
        // Announce progress as a single "N / M" description instead of separate dots.
        modifier = Modifier.semantics { contentDescription = "${current + 1} / $STEPS" },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // For current = 1, dot 0 is a 10dp primary dot, dot 1 is a 14dp primary dot, and dots 2
        // and 3 are 10dp outline dots. Top alignment lines up the differently sized dots along
        // their top edge.
        repeat(STEPS) { i ->
            val active = i == current
            Box(
                Modifier
                    .then(if (active) Modifier.size(14.dp) else Modifier.size(10.dp))
                    .background(
                        if (i <= current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                        CircleShape,
                    ),
            )
        }
    }
}

@Composable
fun textSizeLabel(ts: TextSize): String = when (ts) {
    TextSize.NORMAL -> stringResource(R.string.textsize_normal)
    TextSize.LARGE -> stringResource(R.string.textsize_large)
    TextSize.XLARGE -> stringResource(R.string.textsize_xlarge)
}
