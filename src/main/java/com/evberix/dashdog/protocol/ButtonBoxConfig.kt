/*
 * Holds a serializable button grid: column and row counts plus the button specs.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ButtonBoxConfig(
    val columns: Int,
    val rows: Int,
    val buttons: List<ButtonSpec>
)
