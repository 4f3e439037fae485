@file:JvmName("MainActivityKt")

package app.rosa.assistant

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.rosa.assistant.data.AppLanguage
import app.rosa.assistant.ui.screens.HomeScreen
import app.rosa.assistant.ui.screens.OnboardingScreen
import app.rosa.assistant.ui.screens.SettingsScreen
import java.util.Locale

@Composable
fun RosaNavHost(vm: RosaViewModel, onboarded: Boolean) {
    val nav = rememberNavController()
    // onboarded only picks the start screen; later moves use explicit navigation.
    NavHost(navController = nav, startDestination = if (onboarded) "home" else "onboarding") {
        composable("onboarding") {
            // Popping onboarding inclusively keeps Back on home from returning to onboarding.
            OnboardingScreen(vm) { vm.finishOnboarding(); nav.navigate("home") { popUpTo("onboarding") { inclusive = true } } }
        }
        composable("home") { HomeScreen(vm, onOpenSettings = { nav.navigate("settings") }) }
        composable("settings") {
            // Rerunning onboarding pops home inclusively, so settings and home leave the back
            // stack.
            SettingsScreen(
                vm,
                onBack = { nav.popBackStack() },
                onRerunSetup = { vm.resetOnboarding(); nav.navigate("onboarding") { popUpTo("home") { inclusive = true } } },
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
