package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Only gearFontScale and colors may be omitted when decoding; every other field is required.
 */
@Serializable
data class GearShiftBarConfig(
    val ledCount: Int,
    val shiftStartPct: Float,
    val redlinePct: Float,
    val flashOnLimiter: Boolean,
    val showGearBox: Boolean,
    val showRpmText: Boolean,
    /** Gear glyph size multiplier: 1.0 default. */
    val gearFontScale: Float = 1f,
    /** Optional override for the shift-LED palette. */
    val colors: ShiftColors? = null,
)
