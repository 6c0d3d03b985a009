/*
 * Serializable set of four hex color strings, each with a default value.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShiftColors(
    val low: String = "#22C55E",
    val mid: String = "#F59E0B",
    val high: String = "#EF4444",
    val flash: String = "#FFFFFF"
)
