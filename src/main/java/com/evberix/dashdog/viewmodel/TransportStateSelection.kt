/*
 * Maps the source mode to its transport state; idle and demo modes read as Disconnected.
 */
package com.evberix.dashdog.viewmodel

import com.evberix.dashdog.transport.TransportState

/** Selects which transport state applies for [mode]. */
internal fun selectTransportState(mode: TelemetrySourceMode, lan: TransportState, bt: TransportState): TransportState =
    when (mode) {
        // USB_ADB shares the LAN transport state.
        TelemetrySourceMode.LAN, TelemetrySourceMode.USB_ADB -> lan
        TelemetrySourceMode.BLUETOOTH -> bt
        else -> TransportState.Disconnected
    }
