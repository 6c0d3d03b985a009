/*
 * Holds one dashboard preset read from or written to JSON with kotlinx.serialization: descriptive
 * metadata, grid and theme specs, and its pages.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only schema and description have defaults and may be missing from the input; any other missing
 * field makes decoding fail.
 */
@Serializable
data class DashboardPreset(
    /** JSON Schema 指针 */
    @SerialName("\$schema")
    val schema: String? = null,
    val schemaVersion: Int,
    val id: String,
    val name: String,
    val author: String,
    val category: String,
    val description: String = "",
    val grid: GridSpec,
    val theme: ThemeSpec,
    val pages: List<DashboardPage>,
)
