package app.rosa.assistant.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.rosa.assistant.data.TextSize

/**
 * Warm rose palette on off-white. Text colors meet WCAG AA on every surface they are used on
 * (ink about 15:1, inkSoft about 6.6:1 or more, rose about 5.7:1 against white text); line is
 * about 3.4:1 so borders stay visible. The hc* set is the stronger high-contrast variant.
 */
object RosaColors {
    val rose = Color(0xFFB0385A)
    val roseSoft = Color(0xFFF9DCE3)
    val roseDeep = Color(0xFF86223F)
    val roseWhisper = Color(0xFFFBEEF1)
    val offWhite = Color(0xFFFFF9F7)
    val ink = Color(0xFF2A1C21)
    val inkSoft = Color(0xFF5C474E)
    val card = Color(0xFFFFFFFF)
    val error = Color(0xFFB3261E)
    val line = Color(0xFF9C8189)

    val hcRose = Color(0xFF7A0F30)
    val hcRoseSoft = Color(0xFFFFDDE6)
    val hcInk = Color(0xFF0A0708)
    val hcInkSoft = Color(0xFF2E2428)
    val hcSurface = Color(0xFFFFFFFF)
    val hcLine = Color(0xFF1F1A1C)
}

/** Spacing and touch sizes; every touch target is at least 48 dp. */
object RosaDimens {
    val screenPadding = 20.dp
    val gap = 16.dp
    val gapLarge = 28.dp
    val minTouch = 56.dp
    val buttonHeight = 64.dp
    val cardPadding = 18.dp
}

/** What RosaTheme was given, readable through LocalRosaTheme. */
data class RosaThemeState(val highContrast: Boolean, val textSize: TextSize)
