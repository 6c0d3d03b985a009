/*
 * Carries the track map display settings as one value that kotlinx.serialization can encode and
 * decode.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Encoded field keys follow the property names, so renaming a property changes its key.
 */
@Serializable
data class TrackMapConfig(
    val mode: String,
    val rotateWithHeading: Boolean,
    val showStartFinish: Boolean,
    val showSectors: Boolean,
    val showCarDot: Boolean,
    val showLapHeader: Boolean,
    val trackStrokePx: Float,
    val trackColor: String,
    val carColor: String
)
