package com.evberix.dashdog.designsystem

import androidx.compose.ui.graphics.Color

// Custom Compose palette tokens for the cockpit theme
data class DashDogPalette(
    // Backgrounds matching cockpit floor structural blocks
    val oledBlack: Color,
    val carbonChassis: Color,
    val panelSurface: Color,
    val elevatedControl: Color,
    val recessedWell: Color,
    
    // Structural divider borders
    val panelBorder: Color,
    val hairlineDivider: Color,
    val keycapTopHighlight: Color,
    
    // Typographic text colors
    val iceWhite: Color,
    val steelMuted: Color,
    val dimmedTick: Color,
    
    // Instrument tactical semantic outputs
    val telemetryAmber: Color,
    val shiftEmerald: Color,
    val redlineCrimson: Color,
    
    val isNightMode: Boolean
) {
    // Other names callers use for three of the tokens above.
    val etchedSilver: Color get() = steelMuted
    val alertCrimson: Color get() = redlineCrimson
    val labelWhite: Color get() = iceWhite
}
