package app.rosa.assistant

import android.content.ContextWrapper
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.rosa.assistant.ui.theme.RosaTheme

/** The start: shows the screens in the chosen language and theme once the prefs have loaded. */
class MainActivity : ComponentActivity() {

    private val vm: RosaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val prefs by vm.prefs.collectAsStateWithLifecycle()
            val p = prefs ?: return@setContent
            // The first loaded value only picks the start screen; later moves navigate.
            val onboarded = remember { p.onboarded }
            // Keeps the activity as base context (for permission and back owners) and reads
            // resources in the chosen language, so strings switch at once.
            val context = remember(p.language) {
                val localized = withLocale(p.language).resources
                object : ContextWrapper(this) {
                    override fun getResources() = localized
                }
            }
            CompositionLocalProvider(
                LocalContext provides context,
                LocalConfiguration provides context.resources.configuration,
            ) {
                RosaTheme(highContrast = p.highContrast, textSize = p.textSize) {
                    RosaNavHost(vm, onboarded)
                }
            }
        }
    }
}
