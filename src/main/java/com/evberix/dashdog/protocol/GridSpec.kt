/*
 * Serializable grid of columns and rows with pixel spacing; omitted fields deserialize to these
 * defaults.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable data class GridSpec(
    val cols: Int = 24,
    val rows: Int = 12,
    val gapPx: Int = 8,
    val safePaddingPx: Int = 12,
)
