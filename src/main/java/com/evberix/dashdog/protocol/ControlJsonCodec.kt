/*
 * Turns incoming control text into ControlEnvelope cases, checks discovery beacons and encodes
 * outgoing messages, all with one shared Json setup. decodeIncoming reads just the type field
 * first, then decodes the whole text again as the matching message class. Malformed input yields
 * null rather than an exception.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

object ControlJsonCodec {
    /**
     * Unknown keys are skipped, so extra fields do not break decoding, and default values are
     * always written when encoding.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    inline fun <reified T> encode(msg: T): String = json.encodeToString(json.serializersModule.serializer<T>(), msg)

    /**
     * Returns null for unparsable text, or when protocol is not exactly "dashdog" or version is
     * not 1.
     */
    fun decodeDiscoveryBeacon(raw: String): DiscoveryBeacon? =
        runCatching { json.decodeFromString<DiscoveryBeacon>(raw) }
            .getOrNull()
            ?.takeIf { it.protocol == "dashdog" && it.version == 1 }

    fun decodeIncoming(raw: String): ControlEnvelope? {
        val root = runCatching { json.decodeFromString<JsonObject>(raw) }.getOrNull() ?: return null
        // A non-primitive "type" is treated as an undecodable message
        val type = runCatching { root["type"]?.jsonPrimitive?.content }.getOrNull() ?: return null

        // A payload that fails its own type's schema returns null here, not Unknown.
        return runCatching {
            when (type) {
                "welcome" -> ControlEnvelope.Welcome(json.decodeFromString(raw))
                "ping" -> ControlEnvelope.Ping(json.decodeFromString(raw))
                "pong" -> ControlEnvelope.Pong(json.decodeFromString(raw))
                "error" -> ControlEnvelope.Error(json.decodeFromString(raw))
                "session_meta" -> ControlEnvelope.SessionMeta(json.decodeFromString(raw))
                "track_geometry" -> ControlEnvelope.TrackGeometry(json.decodeFromString(raw))
                "preset_push" -> {
                    val msg = json.decodeFromString<PresetPushMessage>(raw)
                    val inlinePreset = msg.preset?.toString()
                    // presetJson takes precedence over the inline preset's toString text; if both
                    // are null or blank, the message becomes Unknown.
                    val presetText = msg.presetJson ?: inlinePreset
                    if (!presetText.isNullOrBlank()) ControlEnvelope.PresetPush(presetText)
                    else ControlEnvelope.Unknown(type, raw)
                }
                else -> ControlEnvelope.Unknown(type, raw)
            }
        }.getOrNull()
    }
}
