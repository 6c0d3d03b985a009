/*
 * Immutable session maximum speed, distance and best lap; the lap time defaults to -1.
 */
package com.evberix.dashdog.telemetry

data class SessionStatsSnapshot(
    val sessionMaxSpeedKmh: Float = 0f,
    val sessionDistanceKm: Float = 0f,
    val sessionBestLapMs: Int = -1,
)
