package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * State of the current job.
 */
@Serializable
data class JobMeta(
    val active: Boolean = false,
    // Cargo type
    val cargo: String = "",
    // Cargo weight, kg
    val cargoMassKg: Int = 0,
    // Source city
    val sourceCity: String = "",
    // Destination city
    val destinationCity: String = "",
    // Job income
    val income: Int = 0,
    // Deadline, seconds
    val deadlineSec: Int = 0,
)
