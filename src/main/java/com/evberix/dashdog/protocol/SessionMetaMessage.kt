package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates any omitted field; absent trackLengthM, job
 * and language decode as null rather than failing.
 */
@Serializable
data class SessionMetaMessage(
    val type: String = "session_meta",
    val seq: Long = 0L,
    val tsMs: Long = 0L,
    /** Active sim identifier. */
    val sim: String = "demo",
    val vehicleName: String = "",
    val trackName: String = "",
    /** Maximum engine RPM. */
    val maxRpm: Float = 8000f,
    /** Suggested shift-light RPM. */
    val shiftRpm: Float = 7200f,
    val gearCount: Int = 6,
    /** Maximum fuel tank capacity in litres. */
    val fuelCapacityL: Float = 100f,
    /** Total track length in metres. */
    val trackLengthM: Float? = null,
    val job: JobMeta? = null,
    /** Language code. */
    val language: String? = null,
)
