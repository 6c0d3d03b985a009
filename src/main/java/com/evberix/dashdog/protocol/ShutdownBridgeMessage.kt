/*
 * Serializable message whose type defaults to shutdown_bridge; seq and tsMs default to zero.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShutdownBridgeMessage(
    val type: String = "shutdown_bridge",
    val seq: Long = 0,
    val tsMs: Long = 0
)
