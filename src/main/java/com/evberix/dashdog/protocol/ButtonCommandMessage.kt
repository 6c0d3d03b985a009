/*
 * Holds one serializable button command, defaulting to an 80 ms pulse at value 1.0.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Only actionId has no default, so every message must supply it.
 */
@Serializable
data class ButtonCommandMessage(
    val type: String = "button_command",
    val seq: Long = 0,
    val tsMs: Long = 0,
    val actionId: String,
    val state: String = "pulse",
    val pulseMs: Int = 80,
    val value: Float = 1.0f,
)
