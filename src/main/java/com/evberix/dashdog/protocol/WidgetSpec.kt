package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One widget placed on a page's grid. Property names are the serialized keys; [config] holds the
 * type-specific settings that DashboardPresetParser decodes by [type].
 */
@Serializable
data class WidgetSpec(
    val id: String,
    val type: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val label: String = "",
    val binding: String? = null,
    val config: JsonObject = JsonObject(emptyMap()),
    val style: WidgetStyle? = null,
)
