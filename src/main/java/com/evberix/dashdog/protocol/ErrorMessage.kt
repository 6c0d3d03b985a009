/*
 * A serializable error record in which every field has a default, so missing fields decode to
 * those defaults.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorMessage(
    val type: String = "error",
    val seq: Long = 0,
    val tsMs: Long = 0,
    val code: String = "",
    val message: String = "",
    val recoverable: Boolean = true
)
