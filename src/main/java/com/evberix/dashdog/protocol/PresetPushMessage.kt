/*
 * Serializable preset push message whose preset can come as a JsonObject or as a JSON string; both
 * default to null.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PresetPushMessage(
    val type: String = "preset_push",
    val seq: Long = 0,
    val tsMs: Long = 0,
    val preset: JsonObject? = null,
    val presetJson: String? = null,
)
