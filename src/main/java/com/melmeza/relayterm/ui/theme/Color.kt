/*
 * Declares the app's fixed colour constants: accent and status colours, terminal colours, matching
 * dark and light palettes, token aliases and two purple and pink sets. Theme.kt builds its two
 * Material schemes from the Dark_ and Light_ groups. Every value is a top-level immutable Color,
 * so code that reads one directly gets the same value whichever scheme is active.
 */
package com.melmeza.relayterm.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB; the leading FF makes it fully opaque.
 */
val Accent = Color(0xFF0078D4)
val AccentHover = Color(0xFF106EBE)
val Success = Color(0xFF4EC9B0)
val Danger = Color(0xFFF44747)
val Warning = Color(0xFFDCDCAA)

val BgTerminal = Color(0xFF0D0D0D)
/**
 * This has the same value as Success but is a separate constant, so changing one leaves the other
 * alone.
 */
val TerminalPrompt = Color(0xFF4EC9B0)
val TerminalCommand = Color(0xFFFFFFFF)
val TerminalOutput = Color(0xFFDCDCAA)

val BadgeKimiText = Color(0xFF0078D4)
val BadgeClaudeText = Color(0xFFCE9178)

/**
 * The Dark_ and Light_ groups mirror each other role by role, and each scheme in Theme.kt takes
 * one whole group, so a new role needs a value in both.
 */
val Dark_Background = Color(0xFF121212)
val Dark_Surface = Color(0xFF1E1E1E)
val Dark_SurfaceVariant = Color(0xFF252526)
val Dark_Outline = Color(0xFF333333)
val Dark_OnBackground = Color(0xFFCCCCCC)
val Dark_OnSurface = Color(0xFFCCCCCC)
val Dark_OnSurfaceVar = Color(0xFF888888)

val Light_Background = Color(0xFFF3F3F3)
val Light_Surface = Color(0xFFFFFFFF)
val Light_SurfaceVariant = Color(0xFFEBEBEB)
val Light_Outline = Color(0xFFDDDDDD)
val Light_OnBackground = Color(0xFF1E1E1E)
val Light_OnSurface = Color(0xFF1E1E1E)
val Light_OnSurfaceVar = Color(0xFF6B6B6B)

// ── token aliases for the dark palette ─────────────────
val BgDark = Dark_Background
/**
 * These aliases always resolve to the dark palette, even while the light scheme is active.
 */
val BgPanel = Dark_Surface
val BgActive = Dark_SurfaceVariant
val BorderColor = Dark_Outline
val TextMain = Dark_OnSurface
val TextMuted = Dark_OnSurfaceVar
/**
 * These three are literal colours, not aliases, so they are the same under both schemes.
 */
val TextWhite = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFF888888)
val TextTertiary = Color(0xFF666666)

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)
