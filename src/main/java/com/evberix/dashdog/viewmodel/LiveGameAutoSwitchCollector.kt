/*
 * Moves the active preset to the one mapped from a new session's sim name, only while the setting
 * is on and a live source is selected.
 */
package com.evberix.dashdog.viewmodel

import com.evberix.dashdog.protocol.SessionMetaMessage
import kotlinx.coroutines.flow.FlowCollector

// Live game-aware switching: selects the preset matching the session's `sim` when it changes (feature-flagged).
internal class LiveGameAutoSwitchCollector(private val viewModel: DashDogViewModel) : FlowCollector<SessionMetaMessage> {
        override suspend fun emit(value: SessionMetaMessage) {
            if (!viewModel._autoSwitchPresetByGame.value) return
            val mode = viewModel._sourceMode.value
            // Demo and idle modes never trigger a switch.
            val live = mode == TelemetrySourceMode.LAN ||
                mode == TelemetrySourceMode.USB_ADB ||
                mode == TelemetrySourceMode.BLUETOOTH
            if (!live) return
            val sim = value.sim.trim().lowercase()
            // Names are trimmed and lowercased; a repeat of lastAutoSwitchedSim is skipped, so a
            // manual pick sticks until the sim changes.
            if (sim.isBlank() || sim == "demo" || sim == viewModel.lastAutoSwitchedSim) return
            val presetId = viewModel.mapSimToPresetId(sim) ?: return
            // Recorded before the lookup, so a sim whose preset is missing isn't retried.
            viewModel.lastAutoSwitchedSim = sim
            val idx = viewModel.presets.value.indexOfFirst { it.id == presetId }
            if (idx >= 0) {
                viewModel._activePresetIndex.value = idx
                viewModel._activePageIndex.value = 0
            }
        }
    }
