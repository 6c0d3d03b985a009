/*
 * Wraps each decoded control message in one sealed case, so callers can branch on it with an
 * exhaustive when; ControlJsonCodec.decodeIncoming builds these.
 */
package com.evberix.dashdog.protocol

sealed interface ControlEnvelope {
    data class Welcome(val message: WelcomeMessage) : ControlEnvelope

    data class Ping(val message: PingMessage) : ControlEnvelope

    data class Pong(val message: PongMessage) : ControlEnvelope

    data class Error(val message: ErrorMessage) : ControlEnvelope

    data class SessionMeta(val message: SessionMetaMessage) : ControlEnvelope

    data class TrackGeometry(val message: TrackGeometryMessage) : ControlEnvelope

    /**
     * Holds only non-blank preset text, taken from presetJson or from the inline preset.
     */
    data class PresetPush(val rawPresetJson: String) : ControlEnvelope

    data class Unknown(val type: String, val raw: String) : ControlEnvelope
}
