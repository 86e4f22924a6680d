/*
 * Builds the app's two Material 3 colour schemes from the Color.kt palettes and wraps content in
 * MaterialTheme with one of them and the shared Typography. RelayTermTheme chooses the scheme from
 * darkTheme. Outside edit mode it also sets the appearance of the status and navigation bar icons
 * after every composition, so the bars keep matching the chosen scheme.
 */
package com.melmeza.relayterm.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * The container colours are the base colour at 20% alpha, so they tint whatever lies beneath
 * instead of being fixed colours.
 */
private val RelayTermDarkColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = TextWhite,
    primaryContainer = Accent.copy(alpha = 0.20f),
    onPrimaryContainer = Dark_OnSurface,
    secondary = Success,
    onSecondary = TextWhite,
    secondaryContainer = Success.copy(alpha = 0.20f),
    onSecondaryContainer = Dark_OnSurface,
    tertiary = Warning,
    onTertiary = TextWhite,
    background = Dark_Background,
    onBackground = Dark_OnBackground,
    surface = Dark_Surface,
    onSurface = Dark_OnSurface,
    surfaceVariant = Dark_SurfaceVariant,
    onSurfaceVariant = Dark_OnSurfaceVar,
    error = Danger,
    onError = TextWhite,
    errorContainer = Danger.copy(alpha = 0.20f),
    onErrorContainer = Dark_OnSurface,
    outline = Dark_Outline,
    outlineVariant = Dark_Outline.copy(alpha = 0.5f),
    scrim = Dark_Background.copy(alpha = 0.8f)
)

/**
 * The light scheme uses 12% alpha for containers instead of the dark scheme's 20%.
 */
private val RelayTermLightColorScheme = lightColorScheme(
    primary = Accent,
    onPrimary = TextWhite,
    primaryContainer = Accent.copy(alpha = 0.12f),
    onPrimaryContainer = Light_OnSurface,
    secondary = Success,
    onSecondary = TextWhite,
    secondaryContainer = Success.copy(alpha = 0.12f),
    onSecondaryContainer = Light_OnSurface,
    tertiary = Warning,
    onTertiary = TextWhite,
    background = Light_Background,
    onBackground = Light_OnBackground,
    surface = Light_Surface,
    onSurface = Light_OnSurface,
    surfaceVariant = Light_SurfaceVariant,
    onSurfaceVariant = Light_OnSurfaceVar,
    error = Danger,
    onError = TextWhite,
    errorContainer = Danger.copy(alpha = 0.12f),
    onErrorContainer = Light_OnSurface,
    outline = Light_Outline,
    outlineVariant = Light_Outline.copy(alpha = 0.5f),
    scrim = Light_Background.copy(alpha = 0.8f)
)

/**
 * darkTheme defaults to the system setting. Pass it explicitly to force one scheme.
 */
@Composable
fun RelayTermTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes are built once at file level, so switching darkTheme only swaps which object
    // MaterialTheme receives.
    val colorScheme = if (darkTheme) {
        RelayTermDarkColorScheme
    } else {
        RelayTermLightColorScheme
    }

    // The hosting view is needed twice: its context leads to the window, and WindowCompat takes it
    // with that window.
    val view = LocalView.current
    // Preview and edit mode have no Activity context, so the cast below would fail there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar icons follow changes to
        // darkTheme.
        SideEffect {
            // This cast throws if the view's context is a wrapper rather than the Activity itself.
            val window = (view.context as Activity).window
            // WindowCompat gives one controller for the bar appearance flags, so the same two
            // setters work on every platform level the app supports.
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Light bar appearance means dark icons, which are used only under the light theme so
            // they stay readable.
            insetsController.isAppearanceLightStatusBars = !darkTheme
            // The navigation bar follows the same rule as the status bar, so both bars always
            // switch together.
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Descendants read these values through MaterialTheme, which is how SettingsScreen's
    // MaterialTheme.colorScheme.background resolves to the chosen scheme's background.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
