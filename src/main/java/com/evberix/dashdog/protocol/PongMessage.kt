/*
 * Serializable pong reply holding sequence, two timestamps, a nonce and the active transport,
 * which defaults to udp.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PongMessage(
    val type: String = "pong",
    val seq: Long = 0,
    val tsMs: Long = 0,
    val nonce: Long = 0,
    val serverTsMs: Long = 0,
    val activeTransport: String = "udp",
)
