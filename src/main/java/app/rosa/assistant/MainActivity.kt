package app.rosa.assistant

import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.rosa.assistant.ui.theme.RosaTheme

/** The start: shows the screens in the chosen language and theme once the prefs have loaded. */
class MainActivity : ComponentActivity() {

    // A factory bound to this activity's application (the shared default one keeps the first).
    private val vm: RosaViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /** Resources in the chosen language; null until the prefs have loaded. */
    private var localized: Resources? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screens and their dialogs take their context from this view, so all of them read the
        // chosen language; the activity stays the base for the permission and back owners.
        val languageContext = object : ContextWrapper(this) {
            override fun getResources(): Resources = localized ?: super.getResources()
        }
        setContentView(
            ComposeView(languageContext).apply {
                setContent {
                    val prefs by vm.prefs.collectAsStateWithLifecycle()
                    val p = prefs ?: return@setContent
                    // The first loaded value only picks the start screen; later moves navigate.
                    val onboarded = remember { p.onboarded }
                    // A new configuration makes every string reader recompose in the new language.
                    val configuration = remember(p.language) {
                        withLocale(p.language).resources.also { localized = it }.configuration
                    }
                    CompositionLocalProvider(LocalConfiguration provides configuration) {
                        RosaTheme(highContrast = p.highContrast, textSize = p.textSize) {
                            RosaNavHost(vm, onboarded)
                        }
                    }
                }
            },
        )
    }
}
