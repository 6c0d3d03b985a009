/*
 * Value record of one discovered host's address, TCP and UDP ports, active SIM, session flag and
 * last-seen time.
 */
package com.evberix.dashdog.transport

data class DiscoveredHost(
    val hostName: String,
    val ipAddress: String,
    val tcpPort: Int,
    val udpPort: Int,
    val activeSim: String,
    val sessionActive: Boolean,
    val lastSeenMs: Long,
)
