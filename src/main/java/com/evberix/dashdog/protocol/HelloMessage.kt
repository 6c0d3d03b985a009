package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Only clientName, appVersion and transport lack defaults, so every constructor call must supply
 * those three; every other field falls back to its listed default.
 */
@Serializable
data class HelloMessage(
    val type: String = "hello",
    val seq: Long = 1L,
    val tsMs: Long = 0L,
    val protocolVersion: Int = 1,
    val clientName: String,
    val appVersion: String,
    val transport: String,
    val preferUdp: Boolean = true,
    val udpPort: Int = ProtocolConstants.DEFAULT_UDP_PORT,
    val requestedGroups: Int = ProtocolConstants.ALL_GROUPS
)
