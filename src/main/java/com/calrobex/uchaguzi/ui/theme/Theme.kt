/*
 * Defines the app's Material 3 light and dark color schemes and wraps content in a MaterialTheme
 * that picks one of them by a dark-mode flag.
 */
package com.calrobex.uchaguzi.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand palette
val Purple = Color(0xFF8E24AA)
val PurpleDeep = Color(0xFF5E2472)
val PurpleDark = Color(0xFF5E1A7A)
val Ink = Color(0xFF17212B)
val InkSoft = Color(0xFF51606C)
val Paper = Color(0xFFF3F2ED)
val Surface = Color(0xFFFBFAF6)
val Line = Color(0xFFDAD8CE)
val Ok = Color(0xFF2E7D53)
val Danger = Color(0xFFC0473B)
val Mpesa = Color(0xFF00A650)

/**
 * Maps the palette onto Material roles; any role not named here keeps its lightColorScheme
 * default.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Purple,
    onPrimary = Color.White,
    secondary = PurpleDeep,
    onSecondary = Color.White,
    background = Paper,
    onBackground = Ink,
    surface = Surface,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEDEBE3),
    onSurfaceVariant = InkSoft,
    error = Danger,
    outline = Line,
)

/**
 * Uses its own literal colors rather than the palette above, and leaves onSecondary,
 * surfaceVariant and outline at their darkColorScheme defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFC77DDA),
    onPrimary = Color(0xFF241026),
    secondary = Color(0xFFB08FD0),
    background = Color(0xFF14181D),
    onBackground = Color(0xFFE7ECEF),
    surface = Color(0xFF1B2027),
    onSurface = Color(0xFFE7ECEF),
    error = Color(0xFFE4776B),
)

/**
 * darkTheme defaults to the system setting, so a caller passes it only to force one mode.
 */
@Composable
fun UchaguziTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Typography() with no arguments supplies the stock Material 3 type scale.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography(),
        content = content,
    )
}
