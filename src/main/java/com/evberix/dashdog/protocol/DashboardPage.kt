/*
 * Serializable dashboard page with an id, a title and a list of widget specs.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DashboardPage(
    val id: String,
    val title: String,
    val widgets: List<WidgetSpec>,
)
