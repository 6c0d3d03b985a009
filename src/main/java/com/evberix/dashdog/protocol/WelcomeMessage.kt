package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Provides server capabilities and version information.
 */
@Serializable
data class WelcomeMessage(
    val type: String = "welcome",
    val seq: Long = 0,
    val tsMs: Long = 0,
    val protocolVersion: Int = 1,
    val bridgeVersion: String = "1.0.0",
    val hostName: String = "",
    val activeTransport: String = "udp",
    val udpPort: Int = ProtocolConstants.DEFAULT_UDP_PORT,
    val supportedGroups: Int = 0b11111,
    val maxRateHz: Int = 60,
    val sessionActive: Boolean = false
)
