package app.rosa.assistant

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.rosa.assistant.data.AppLanguage
import app.rosa.assistant.ui.screens.HomeScreen
import app.rosa.assistant.ui.screens.OnboardingScreen
import app.rosa.assistant.ui.screens.SettingsScreen
import app.rosa.assistant.ui.theme.RosaTheme
import java.util.Locale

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

@Composable
fun RosaNavHost(vm: RosaViewModel, onboarded: Boolean) {
    val nav = rememberNavController()
    // onboarded only picks the start screen; later moves use explicit navigation.
    NavHost(navController = nav, startDestination = if (onboarded) Routes.HOME else Routes.ONBOARDING) {
        composable(Routes.ONBOARDING) {
            // Popping onboarding inclusively keeps Back on home from returning to onboarding.
            OnboardingScreen(vm) { vm.finishOnboarding(); nav.navigate(Routes.HOME) { popUpTo(Routes.ONBOARDING) { inclusive = true } } }
        }
        composable(Routes.HOME) { HomeScreen(vm, onOpenSettings = { nav.navigate(Routes.SETTINGS) }) }
        composable(Routes.SETTINGS) {
            // Rerunning onboarding pops home inclusively, so settings and home leave the back
            // stack.
            SettingsScreen(
                vm,
                onBack = { nav.popBackStack() },
                onRerunSetup = { vm.resetOnboarding(); nav.navigate(Routes.ONBOARDING) { popUpTo(Routes.HOME) { inclusive = true } } },
            )
        }
    }
}

/** Builds a context whose locale matches the chosen app language. */
fun Context.withLocale(language: AppLanguage): Context {
    val locale = Locale.forLanguageTag(language.bcp47)
    // Copying the current configuration keeps every setting except the locale.
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    return createConfigurationContext(config)
}
