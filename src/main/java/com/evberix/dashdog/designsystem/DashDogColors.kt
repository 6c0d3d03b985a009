package com.evberix.dashdog.designsystem

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Core semantic palette mapping values for DashDog components following the Titanium/Carbon Cockpit aesthetics.
 */

/** Day Cockpit palette */
val DayCockpitPalette = DashDogPalette(
    oledBlack = Color(0xFF120B07),           // Primary deep workspace floor
    carbonChassis = Color(0xFF1D130D),       // Base application background frame
    panelSurface = Color(0xFF2A1C14),        // Container layout block surface layer
    elevatedControl = Color(0xFF3A271C),     // Elevated control/button surface
    recessedWell = Color(0xFF160E09),        // Deep inset sub-panel area
    panelBorder = Color(0xFF523A2B),         // Boundary dividing frame layer
    hairlineDivider = Color(0xFF664937),     // Precision boundary over outer panels
    keycapTopHighlight = Color(0xFF7A5A45),  // Key cap top edge highlight

    iceWhite = Color(0xFFFFFFFF),            // Primary high-contrast values
    steelMuted = Color(0xFFDFCBB0),          // Static ancillary label descriptions
    dimmedTick = Color(0xFF856B54),          // Non-active graticule indicators

    telemetryAmber = Color(0xFFD9822B),      // Primary engaged interface selections
    shiftEmerald = Color(0xFF22C55E),        // Optimal characteristics, target actions
    redlineCrimson = Color(0xFFEF4444),      // Critical triggers and alert conditions

    isNightMode = false
)

/** Night Cockpit: dimmed low-brightness tokens. */
val NightCockpitPalette = DashDogPalette(
    oledBlack = Color(0xFF000000),           // Deep pure OLED black
    carbonChassis = Color(0xFF0A0705),       // Base application background frame
    panelSurface = Color(0xFF140D09),        // Container layout block surface layer
    elevatedControl = Color(0xFF1F140E),     // elevated control surface
    recessedWell = Color(0xFF060403),        // deep inset well
    panelBorder = Color(0xFF362419),         // boundary dividing outer frame
    hairlineDivider = Color(0xFF452E20),     // Structural separations

    keycapTopHighlight = Color(0xFF593C2A),  // Key cap top edge highlight

    iceWhite = Color(0xFFE6C9A2),            // Dimmed main body text
    steelMuted = Color(0xFFA68663),          // Muted labels
    dimmedTick = Color(0xFF5C4330),          // Deep dimmed tick lines

    telemetryAmber = Color(0xFFC97324),      // Dimmed primary accent
    shiftEmerald = Color(0xFF1E8F4E),        // Low-brightness shift green
    redlineCrimson = Color(0xFFB82828),      // Dimmed safety alert red

    isNightMode = true
)

/** Compositional Local scopes to communicate design tokens throughout Compose view hierarchy. */
val LocalDashDogPalette = staticCompositionLocalOf { DayCockpitPalette }

/**
 * Helper to parse raw hexadecimal string representations (e.g. "E2790A") into a Compose Color instance.
 * Alpha value defaults to maximum opaque (0xFF) if omitted.
 */
fun parseHexColorOrDefault(hex: String?, fallback: Color): Color {
    // Null, empty or whitespace-only input returns the fallback without parsing.
    if (hex.isNullOrBlank()) return fallback
    // Only one leading "#" is removed and spaces are not trimmed, so " E2790A" has length 7 and
    // falls back.
    val cleanHex = hex.removePrefix("#")
    return try {
        // Any other length, including three-digit shorthand like "FFF", returns the fallback.
        when (cleanHex.length) {
            // Six digits get full alpha ORed in, so "E2790A" becomes 0xFFE2790A.
            6 -> Color(cleanHex.toLong(16) or 0xFF000000)
            // Eight digits are read as AARRGGBB, so "80FFFFFF" is white at about half opacity.
            8 -> Color(cleanHex.toLong(16))
            else -> fallback
        }
    } catch (e: NumberFormatException) {
        // Non-hex characters, as in "GG0000", make toLong throw, and the fallback is returned
        // instead.
        fallback
    }
}
