/*
 * Serializable ping message; every field has a default, so decoding tolerates absent keys.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PingMessage(
    val type: String = "ping",
    val seq: Long = 0,
    val tsMs: Long = 0,
    val nonce: Long = 0,
    val requestedTransport: String? = null,
)
