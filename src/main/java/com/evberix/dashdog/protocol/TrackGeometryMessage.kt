package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Wire-level track geometry.
 *
 * Each entry of [points] is a list of float coordinates for one track point.
 */
@Serializable
data class TrackGeometryMessage(
    val type: String = "track_geometry",
    val seq: Long = 0,
    val tsMs: Long = 0,
    val trackId: String = "",
    val trackName: String = "",
    val trackLengthM: Float = 0f,
    val closedLoop: Boolean = true,
    val sectors: List<Float> = emptyList(),
    val bounds: TrackBounds,
    val points: List<List<Float>> = emptyList(),
)
