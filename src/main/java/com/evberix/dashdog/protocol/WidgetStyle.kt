package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so payloads omitting any key still decode; null means the value
 * isn't customised.
 */
@Serializable
data class WidgetStyle(
    /** Background colour for the widget's surface, if customised. */
    val backgroundColor: String? = null,
    /** Border colour, if customised. */
    val borderColor: String? = null,
    /** Border width in pixels. */
    val borderWidthPx: Int? = null,
    /** Corner radius in pixels. */
    val cornerRadiusPx: Int? = null,
    /** Default text colour. */
    val textColor: String? = null,
    /** Accent colour. */
    val accentColor: String? = null,
)
