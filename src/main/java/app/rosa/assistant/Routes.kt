/*
 * Groups three constant string keys, one each for home, settings and onboarding.
 */
package app.rosa.assistant

object Routes {
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val ONBOARDING = "onboarding"
}
