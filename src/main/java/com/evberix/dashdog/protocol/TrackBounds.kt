package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Track geometry bounds on the x and z axes.
 */
@Serializable
data class TrackBounds(val minX: Float, val maxX: Float, val minZ: Float, val maxZ: Float)
