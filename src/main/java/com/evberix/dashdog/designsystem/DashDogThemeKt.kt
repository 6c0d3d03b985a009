@file:JvmName("DashDogThemeKt")

package com.evberix.dashdog.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Top-level theming wrapper provider configured with the complete Carbon Cockpit palette.
 */
@Composable
fun DashDogTheme(
    darkTheme: Boolean = false,
    // The name the cockpit preview gives the same flag.
    isDarkHint: Boolean = darkTheme,
    content: @Composable () -> Unit
) {
    val palette = if (isDarkHint) NightCockpitPalette else DayCockpitPalette
    // A new type scale is created on each recomposition, and the same instance feeds the local and
    // the Material slots.
    val typeScale = DashDogTypeScale()

    // Map our custom Day/Night semantics to standard Material 3 styles
    val m3Scheme = darkColorScheme(
        primary = palette.telemetryAmber,
        onPrimary = palette.oledBlack,
        secondary = palette.shiftEmerald,
        onSecondary = palette.oledBlack,
        tertiary = palette.iceWhite,
        background = palette.oledBlack,
        onBackground = palette.iceWhite,
        surface = palette.carbonChassis,
        onSurface = palette.iceWhite,
        surfaceVariant = palette.panelSurface,
        onSurfaceVariant = palette.steelMuted,
        error = palette.redlineCrimson,
        onError = palette.iceWhite,
        outline = palette.hairlineDivider
    )

    // Map custom typographic styles to standard Material Typography slots
    val m3Typography = Typography(
        displayLarge = typeScale.t1GearAnchor,
        displayMedium = typeScale.t2PrimarySpeed,
        headlineSmall = typeScale.t3SecondaryTelemetry,
        titleMedium = typeScale.t4ControlTitle,
        bodyMedium = typeScale.bodyCopy,
        labelSmall = typeScale.t5MicroLabel
    )

    // Providing the custom locals around MaterialTheme lets content read DashDogTheme.palette and
    // MaterialTheme.colorScheme from the same palette.
    CompositionLocalProvider(
        LocalDashDogPalette provides palette,
        LocalDashDogTypography provides typeScale
    ) {
        // Both palettes go through darkColorScheme, since even Day backgrounds are dark, and
        // unmapped color and typography slots keep Material defaults.
        MaterialTheme(
            colorScheme = m3Scheme,
            typography = m3Typography,
            content = content
        )
    }
}
