package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Configuration for a numeric readout.
 */
@Serializable
data class NumericReadoutConfig(
    val unit: String = "",
    val format: String = "decimal",
    val decimals: Int = 0,
    val align: String = "center",
    val fontScale: Float = 1f,
    val showDeltaSign: Boolean = false,
    val warningThreshold: Float? = null,
    val dangerThreshold: Float? = null,
    val invertThresholds: Boolean = false,
)
