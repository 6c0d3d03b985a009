/*
 * Builds the connection-status section of a lazy list from the current transport state. Each state
 * variant maps to a status text and dot colour, and both go to a status row inside a section
 * chassis, along with the view model and the shared close-bridge confirmation flag.
 */
package com.evberix.dashdog.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.DashDogViewModel

internal class ConnectStatusItem(
    private val palette: DashDogPalette,
    private val transportState: State<TransportState>,
    private val viewModel: DashDogViewModel,
    private val showCloseBridgeConfirm: MutableState<Boolean>,
) {
    /**
     * Reading transportState.value here recomposes the item whenever the state changes. For
     * example, Connected with host "pi", transport "wifi" and 12 ms RTT shows "pi (WIFI) · 12 ms"
     * with the emerald dot.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Status line text and indicator dot colour for the current transport state.
        val (statusTxt, dotColor) =
            when (val s = transportState.value) {
                is TransportState.Connected ->
                    "${s.hostName} (${s.activeTransport.uppercase()}) · ${s.rttMs} ms" to palette.shiftEmerald
                is TransportState.Connecting -> stringResource(R.string.status_connecting) to palette.telemetryAmber
                is TransportState.Reconnecting ->
                    "${stringResource(R.string.status_reconnecting)} #${s.attempt}" +
                        (if (s.reason.isNullOrBlank()) "" else " · ${s.reason}") to palette.telemetryAmber
                is TransportState.Error -> s.message to palette.redlineCrimson
                // A disconnected state shows no text, only the muted dot.
                TransportState.Disconnected -> "" to palette.steelMuted
            }

        SectionChassis("") {
            // The confirmation flag is passed as MutableState, so a write from the row is seen by
            // every other holder of that state.
            ConnectStatusRow(palette, statusTxt, dotColor, viewModel, transportState, showCloseBridgeConfirm)
        }
    }
}
