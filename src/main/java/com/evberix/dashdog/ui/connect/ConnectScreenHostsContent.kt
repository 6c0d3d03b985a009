/*
 * Renders the LAN host picker of the connect screen from a Compose State holding the discovered
 * hosts, so the content recomposes whenever that list changes. An empty list shows a searching
 * hint and a button that asks the view model to run discovery again. Otherwise each host becomes a
 * tappable row. Tapping a row first copies the host's address and ports into the view model's
 * manual input fields, then calls connectLan with the same values. Each row's subtitle joins the
 * IP with a readable name for the host's active sim.
 */
package com.evberix.dashdog.ui.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.transport.DiscoveredHost
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * Holds no state of its own: the palette styles the UI, the view model receives discovery and
 * connect calls, and the hosts State drives which branch is drawn.
 */
class ConnectScreenHostsContent(
    private val palette: DashDogPalette,
    private val viewModel: DashDogViewModel,
    private val discoveredHosts: State<List<DiscoveredHost>>
) {

    @Composable
    fun Content() {
        // Reading value inside the composable subscribes Content to the State, so a later
        // discovery result switches from the hint to the list without extra wiring.
        if (discoveredHosts.value.isEmpty()) {
            // Radar lán vazio
            Text(
                stringResource(R.string.searching_pcs_hint),
                color = palette.steelMuted,
                style = DashDogTheme.typography.bodyCopy
            )
            Spacer(Modifier.height(10.dp))
            // Only starts discovery; the new hosts arrive through the discoveredHosts State, not
            // through this callback.
            DashDogTactileButton(
                text = stringResource(R.string.btn_rescan_lan),
                onClick = { viewModel.discoverHosts() },
                variant = TactileButtonVariant.SurfaceSteel
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are emitted in list order without keys, so a duplicate host in the list
                // shows up as a duplicate row.
                for (host in discoveredHosts.value) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 60.dp)
                            .cockpitModuleChrome(palette.panelSurface)
                            .clickable {
                                // Auto-conecção no PC achado
                                viewModel.updateHostInput(host.ipAddress)
                                // Ports are stored as text because the input fields hold strings;
                                // updating them before connecting keeps the manual form in step
                                // with the host that was tapped.
                                viewModel.updateTcpPortInput(host.tcpPort.toString())
                                viewModel.updateUdpPortInput(host.udpPort.toString())
                                // Receives the numeric ports straight from the host rather than
                                // re-parsing the input fields, so the connection uses the
                                // discovered values even if the text fields later change.
                                viewModel.connectLan(
                                    host.ipAddress,
                                    host.tcpPort,
                                    host.udpPort,
                                    host.hostName
                                )
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the name column take all the width left after the
                        // connect label, which keeps that label at its natural size on the right.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                host.hostName,
                                color = palette.iceWhite,
                                style = DashDogTheme.typography.t4ControlTitle
                            )
                            
                            val parts = mutableListOf<String>()
                            parts.add(host.ipAddress)
                            
                            // A blank value or the literal "none" means no sim, and the subtitle
                            // then shows only the IP.
                            if (host.activeSim.isNotBlank() && host.activeSim != "none") {
                                // Matching on the lowercased code makes "ACC" and "acc" resolve to
                                // the same name; an unknown code such as "rf2" is shown uppercased
                                // as "RF2".
                                val simName = when (host.activeSim.lowercase()) {
                                    "ac" -> "Assetto Corsa"
                                    "f1" -> "F1"
                                    "acc" -> "Assetto Corsa Competizione"
                                    "ats" -> "American Truck Simulator"
                                    "ets2" -> "Euro Truck Simulator 2"
                                    "msc" -> "My Summer Car"
                                    "forza" -> "Forza"
                                    else -> host.activeSim.uppercase()
                                }
                                parts.add(simName)
                            }
                            
                            // With a sim the subtitle reads "<ip> · Forza"; without one it is just
                            // the IP, with no trailing separator.
                            Text(
                                parts.joinToString(" · "),
                                color = palette.steelMuted,
                                style = DashDogTheme.typography.t5MicroLabel
                            )
                        }
                        // This label is decoration only; the whole row carries the click handler.
                        Text(
                            stringResource(R.string.tap_to_connect),
                            color = palette.shiftEmerald,
                            style = DashDogTheme.typography.t5MicroLabel
                        )
                    }
                }
            }
        }
    }
}
