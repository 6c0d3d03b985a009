/*
 * Draws the connection status row: a two-layer coloured dot and a status line on the left, and
 * action buttons on the right. The caller supplies the text and dot colour. The row reads
 * transportState to decide which buttons to show. The close-bridge button only sets
 * showCloseBridgeConfirm to true, leaving any follow-up to the owner of that state. Disconnect
 * passes the view model to DisconnectActiveTransportAction.
 */
package com.evberix.dashdog.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * transportState arrives as a State, not a plain value. Reading .value during composition
 * subscribes this row, so it recomposes when the transport changes.
 */
@Composable
internal fun ConnectStatusRow(
    palette: DashDogPalette,
    statusTxt: String,
    dotColor: Color,
    viewModel: DashDogViewModel,
    transportState: State<TransportState>,
    showCloseBridgeConfirm: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the dot and text the width left after the buttons are measured. A long
        // status line therefore gets squeezed before the buttons do.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 16dp box centres two circles: a 15dp halo at 24% of dotColor's alpha, and an 8dp
            // solid dot drawn on top.
            Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(15.dp)
                        .clip(CircleShape)
                        .background(color = dotColor.copy(alpha = 0.24f)),
                )
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(color = dotColor),
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = statusTxt,
                color = palette.iceWhite,
                style = DashDogTheme.typography.t4ControlTitle,
            )
        }
        // Keeps an 8dp gap between text and buttons even when the weighted row fills its space.
        Spacer(modifier = Modifier.width(8.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The close button appears only in the Connected state. In every other state,
            // Disconnect is the only button.
            if (transportState.value is TransportState.Connected) {
                DashDogTactileButton(
                    text = stringResource(R.string.btn_close_pc_bridge_full),
                    variant = TactileButtonVariant.DangerCrimson,
                    onClick = { showCloseBridgeConfirm.value = true },
                )
            }
            DashDogTactileButton(
                text = stringResource(R.string.btn_disconnect),
                variant = TactileButtonVariant.SurfaceSteel,
                onClick = DisconnectActiveTransportAction(viewModel),
            )
        }
    }
}
