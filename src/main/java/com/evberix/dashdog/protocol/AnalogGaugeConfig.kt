/*
 * Carries an analog gauge's value range, unit, ticks, dial angles, optional thresholds and digital
 * readout settings.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Since warningValue and redlineValue default to null, serialized input may omit them.
 */
@Serializable
data class AnalogGaugeConfig(
    val min: Float,
    val max: Float,
    val unit: String,
    val majorTicks: Int,
    val minorTicks: Int,
    val startAngleDeg: Float,
    val sweepAngleDeg: Float,
    val warningValue: Float? = null,
    val redlineValue: Float? = null,
    val showDigitalCenter: Boolean,
    val decimals: Int
)
