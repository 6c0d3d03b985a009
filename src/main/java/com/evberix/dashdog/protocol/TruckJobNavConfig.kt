package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Configuration for truck-specific job navigation display.
 */
@Serializable
data class TruckJobNavConfig(
    val showRouteInfo: Boolean,
    val showSpeedLimit: Boolean,
    val showCruiseTarget: Boolean,
    val showRetarder: Boolean,
    val showAirAndFuel: Boolean,
    val showWear: Boolean,
    val distanceUnit: String,
    val speedUnit: String,
)
