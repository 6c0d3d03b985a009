/*
 * Every beacon field has a default, so a beacon with missing keys still decodes, using the ports
 * and RFCOMM UUID from ProtocolConstants.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryBeacon(
    val protocol: String = "",
    val version: Int = 1,
    val hostName: String = "",
    val tcpPort: Int = ProtocolConstants.DEFAULT_TCP_PORT,
    val udpPort: Int = ProtocolConstants.DEFAULT_UDP_PORT,
    val btUuid: String = ProtocolConstants.BT_RFCOMM_UUID,
    val activeSim: String = "",
    val sessionActive: Boolean = false,
)
