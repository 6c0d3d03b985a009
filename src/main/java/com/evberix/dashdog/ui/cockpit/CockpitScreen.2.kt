package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.TrackGeometryMessage
import com.evberix.dashdog.telemetry.SessionStatsSnapshot
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.TelemetrySourceMode

// Small helpers that read and write Compose state values used by the cockpit screen.

private fun readPresets(presets: State<List<DashboardPreset>>) = presets.value
private fun readActivePresetIdx(activePresetIdx: State<Int>) = activePresetIdx.value
private fun readActivePageIdx(activePageIdx: State<Int>) = activePageIdx.value
private fun readSourceMode(sourceMode: State<TelemetrySourceMode>) = sourceMode.value
private fun readTransportState(transportState: State<TransportState>) = transportState.value
private fun readReducedMotion(reducedMotion: State<Boolean>) = reducedMotion.value
private fun readShowCloseBridgeConfirm(showCloseBridgeConfirm: MutableState<Boolean>) = showCloseBridgeConfirm.value
private fun writeShowCloseBridgeConfirm(showCloseBridgeConfirm: MutableState<Boolean>, value: Boolean) {
    showCloseBridgeConfirm.value = value
}

private fun readOledDrift(oledDrift: State<Boolean>) = oledDrift.value
private fun readSessionMeta(sessionMeta: State<SessionMetaMessage>) = sessionMeta.value
private fun readSessionStats(sessionStats: State<SessionStatsSnapshot>) = sessionStats.value
private fun readTrackGeometry(trackGeometry: State<TrackGeometryMessage>) = trackGeometry.value
private fun readFlagsMask(flagsMask: State<Int>) = flagsMask.value
private fun readUseImperialUnits(useImperialUnits: State<Boolean>) = useImperialUnits.value
private fun readPresetPushNotice(presetPushNotice: State<String>) = presetPushNotice.value

@Composable
private fun SessionDataDialog(
    meta: SessionMetaMessage,
    stats: SessionStatsSnapshot,
    useImperialUnits: Boolean,
    onDismiss: () -> Unit,
) {
    // The Close button and an outside tap or back press both call onDismiss; the caller owns
    // whether the dialog stays shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Session / game data", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Presets and on-screen units apply now. Most fields populate from AC OutGauge UDP when present.")
                Text(
                    text = "Current session (use for fuel, strategy, or post-session feedback):",
                )
                // When no session signal exists, one placeholder replaces all three name lines;
                // otherwise each blank or whitespace-only name shows a dash on its own.
                if (meta.hasAnySignal) {
                    Text("Car: ${meta.car.ifBlank { "—" }}")
                    Text("Track: ${meta.track.ifBlank { "—" }}")
                    Text("Config / layout: ${meta.layout.ifBlank { "—" }}")
                } else {
                    Text(
                        "No OutGauge names yet — once Assetto Corsa sends UDP telemetry to this device, car/track/layout will show here.",
                    )
                }
                // Stats appear only once a synthetic lap has been counted or a nonzero peak speed
                // recorded, so a fresh session hides this block entirely.
                if (stats.lapsCompletedSynthetic > 0 || stats.maxSpeedKmhPeak > 0f) {
                    Text(
                        "A small synthetic lap counter and peaks run when live data is present.",
                    )
                    Text(
                        "Laps (synthetic): ${stats.lapsCompletedSynthetic}",
                    )
                    // The peak is kept in km/h, and the unit flag picks the displayed unit, so
                    // storage never changes with the setting.
                    Text("Max speed (session peak): ${formatSpeedMainClusterSession(stats.maxSpeedKmhPeak, useImperialUnits)}")
                }
                // The packet count is omitted at zero rather than shown as 0.
                if (stats.loggedPackets > 0) {
                    Text("Packets in local log path: ${stats.loggedPackets}")
                }
            }
        },
    )
}
