package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so beacons missing keys still decode.
 */
@Serializable
data class DiscoveryBeacon(
    val protocol: String = "",
    val version: Int = 1,
    val hostName: String = "",
    val tcpPort: Int = 19840,
    val udpPort: Int = 19841,
    val btUuid: String = "e8b5d400-7e1e-4d0a-9c2a-44415348444f",
    val activeSim: String = "",
    val sessionActive: Boolean = false,
)
