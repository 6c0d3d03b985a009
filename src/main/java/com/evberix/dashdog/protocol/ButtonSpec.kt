package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Description sérialisable d'un bouton.
 */
@Serializable
data class ButtonSpec(
    val id: String,
    val label: String,
    val actionId: String,
    val mode: String,
    val pulseMs: Int = 80,
    val color: String? = null,
    val activeFlagBinding: String? = null,
    val icon: String = "custom",
)
