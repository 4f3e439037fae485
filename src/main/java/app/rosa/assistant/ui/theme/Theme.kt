/*
 * Builds the app's Material 3 theme from two settings, a high-contrast flag and a text size.
 * RosaTheme picks one of two light color schemes, scales every typography style by the text size's
 * scale, and applies fixed rounded shapes. It also publishes both settings through LocalRosaTheme
 * so descendants can read them directly. No mutable state is kept, and each call rebuilds the
 * typography from the current scale.
 */
package app.rosa.assistant.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rosa.assistant.data.TextSize

/**
 * Default palette built from the rose tones. Every "on" color is white or ink so that text stays
 * readable on its paired background.
 */
private val StandardScheme = lightColorScheme(
    primary = RosaColors.rose,
    onPrimary = Color.White,
    primaryContainer = RosaColors.roseSoft,
    onPrimaryContainer = RosaColors.ink,
    secondary = RosaColors.roseDeep,
    onSecondary = Color.White,
    secondaryContainer = RosaColors.roseWhisper,
    onSecondaryContainer = RosaColors.ink,
    background = RosaColors.offWhite,
    onBackground = RosaColors.ink,
    surface = RosaColors.card,
    onSurface = RosaColors.ink,
    surfaceVariant = RosaColors.roseWhisper,
    onSurfaceVariant = RosaColors.inkSoft,
    error = RosaColors.error,
    onError = Color.White,
    outline = RosaColors.line,
    outlineVariant = RosaColors.line,
)

/**
 * Used when highContrast is true. Secondary reuses the primary rose, so accents do not introduce a
 * second, weaker tone. surfaceVariant and error are literal colors rather than RosaColors entries.
 */
private val HighContrastScheme = lightColorScheme(
    primary = RosaColors.hcRose,
    onPrimary = Color.White,
    primaryContainer = RosaColors.hcRoseSoft,
    onPrimaryContainer = RosaColors.hcInk,
    secondary = RosaColors.hcRose,
    onSecondary = Color.White,
    secondaryContainer = RosaColors.hcRoseSoft,
    onSecondaryContainer = RosaColors.hcInk,
    background = RosaColors.hcSurface,
    onBackground = RosaColors.hcInk,
    surface = RosaColors.hcSurface,
    onSurface = RosaColors.hcInk,
    surfaceVariant = Color(0xFFF4F1F2),
    onSurfaceVariant = RosaColors.hcInkSoft,
    error = Color(0xFF8B0000),
    onError = Color.White,
    outline = RosaColors.hcLine,
    outlineVariant = RosaColors.hcLine,
)

/**
 * Corner radii grow from 10 dp (extraSmall) to 36 dp (extraLarge), and both palettes share them.
 */
val RosaShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp),
)

/**
 * This default, without high contrast and at LARGE size, is only seen by code read outside
 * RosaTheme. Because the local is static, providing a new value recomposes the whole subtree below
 * the provider instead of only the readers.
 */
val LocalRosaTheme = staticCompositionLocalOf { RosaThemeState(false, TextSize.LARGE) }

/** Sizes are scaled by [scale]. */
private fun Int.scaledSp(scale: Float) = (this * scale).sp

/**
 * Both fontSize and lineHeight are multiplied by the same scale, so each style keeps its spacing
 * ratio. For example, at scale 1.2 bodyLarge becomes 26.4 sp with a 38.4 sp line height.
 */
fun rosaTypography(scale: Float) = Typography(
    displayLarge = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Normal,   fontSize = 44.scaledSp(scale), lineHeight = 52.scaledSp(scale)),
    displayMedium = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Normal, fontSize = 36.scaledSp(scale), lineHeight = 44.scaledSp(scale)),
    headlineLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 32.scaledSp(scale), lineHeight = 40.scaledSp(scale)),
    headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 28.scaledSp(scale), lineHeight = 36.scaledSp(scale)),
    headlineSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 24.scaledSp(scale), lineHeight = 32.scaledSp(scale)),
    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 24.scaledSp(scale), lineHeight = 32.scaledSp(scale)),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 22.scaledSp(scale), lineHeight = 30.scaledSp(scale)),
    titleSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 20.scaledSp(scale), lineHeight = 28.scaledSp(scale)),
    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 22.scaledSp(scale), lineHeight = 32.scaledSp(scale)),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 20.scaledSp(scale), lineHeight = 29.scaledSp(scale)),
    bodySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 18.scaledSp(scale), lineHeight = 26.scaledSp(scale)),
    labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 22.scaledSp(scale), lineHeight = 28.scaledSp(scale)),
    labelMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 19.scaledSp(scale), lineHeight = 24.scaledSp(scale)),
    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 17.scaledSp(scale), lineHeight = 22.scaledSp(scale)),
)

@Composable
fun RosaTheme(
    highContrast: Boolean = false,
    textSize: TextSize = TextSize.LARGE,
    content: @Composable () -> Unit,
) {
    // Both schemes come from lightColorScheme, so no dark variant is selected here.
    val colorScheme = if (highContrast) HighContrastScheme else StandardScheme
    // The settings are provided around MaterialTheme, so content sees both the Material values and
    // RosaThemeState.
    CompositionLocalProvider(LocalRosaTheme provides RosaThemeState(highContrast, textSize)) {
        // Typography is rebuilt from textSize.scale on every recomposition of RosaTheme, so a
        // changed text size takes effect on the next pass.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = RosaShapes,
            typography = rosaTypography(textSize.scale),
            content = content,
        )
    }
}
