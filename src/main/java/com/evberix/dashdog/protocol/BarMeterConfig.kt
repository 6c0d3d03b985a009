/*
 * Holds a bar meter's display settings as an immutable serializable value in which every field has
 * a default.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take these defaults, so both thresholds stay null unless given.
 */
@Serializable
data class BarMeterConfig(
    val orientation: String = "horizontal",
    val min: Float = 0f,
    val max: Float = 100f,
    val unit: String = "",
    val showValue: Boolean = true,
    val decimals: Int = 0,
    val segmented: Boolean = false,
    val segments: Int = 10,
    val warningThreshold: Float? = null,
    val dangerThreshold: Float? = null,
    val invertThresholds: Boolean = false,
)
