/*
 * Draws the connection setup panel. It shows a tip, then a row of three transport tabs, then a
 * body chosen by the selected method. The panel holds no state of its own. Every value it shows
 * comes in as a parameter, and every user action goes back out as a call on the view model. A
 * change, such as a new tab or edited text, appears only when the caller recomposes with the
 * updated values. The body is a LAN form with host and port fields, a single USB connect button,
 * or a Bluetooth section that asks for permission or lists bonded devices.
 */
package com.evberix.dashdog.ui.connect

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.BuildConfig
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.CockpitIcons
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.transport.BondedBluetoothDevice
import com.evberix.dashdog.viewmodel.ConnectMethod
import com.evberix.dashdog.viewmodel.DashDogViewModel
import androidx.compose.ui.res.stringResource

/**
 * Extends AnimatedVisibilityScope, so it can only be called from inside an animated visibility
 * block. All inputs are snapshots taken by the caller. btPermLauncher is the launcher the caller
 * registered for a multiple-permission request, and its result map of permission name to granted
 * flag goes back to that caller. hasBtPermission and bondedBtDevices decide which of the three
 * Bluetooth sub-views is drawn.
 */
@Composable
internal fun AnimatedVisibilityScope.ConnectScreenAnimatedContent(
    palette: DashDogPalette,
    model: DashDogViewModel,
    btPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    connectMethod: ConnectMethod,
    hostInput: String,
    tcpPortInput: String,
    udpPortInput: String,
    hasBtPermission: Boolean,
    bondedBtDevices: List<BondedBluetoothDevice>,
) {
    // The top padding of 12dp separates the panel from whatever sits above it. Children stack from
    // the top and align to the start edge.
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The USB tether tip stays at the top whichever transport is selected, because it is
        // outside the when block.
        Text(
            text = stringResource(R.string.usb_tether_tip),
            color = palette.steelMuted,
            style = DashDogTheme.typography.bodyCopy,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Each tab has weight 1f, so the three tabs share the row width equally, less the two 8dp
        // gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tab is drawn as selected when connectMethod equals its method. Tapping it only
            // calls setConnectMethod. The highlight moves once the caller passes the new method
            // back in.
            TransportModeTab(
                label = stringResource(R.string.transport_wifi),
                icon = CockpitIcons.wifiLink,
                selected = connectMethod == ConnectMethod.WIFI_LAN,
                onClick = { model.setConnectMethod(ConnectMethod.WIFI_LAN) },
                modifier = Modifier.weight(1f),
            )
            TransportModeTab(
                label = stringResource(R.string.transport_bt),
                icon = CockpitIcons.bluetoothLink,
                selected = connectMethod == ConnectMethod.BLUETOOTH,
                onClick = { model.setConnectMethod(ConnectMethod.BLUETOOTH) },
                modifier = Modifier.weight(1f),
            )
            TransportModeTab(
                label = stringResource(R.string.transport_usb),
                icon = CockpitIcons.usbCable,
                selected = connectMethod == ConnectMethod.USB_ADB,
                onClick = { model.setConnectMethod(ConnectMethod.USB_ADB) },
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Exactly one body is drawn for the current method. Switching tabs replaces the whole
        // body, and no field values are kept in this composable.
        when (connectMethod) {
            ConnectMethod.WIFI_LAN -> {
                // Every keystroke goes straight to updateHostInput. No trimming or checking happens
                // here.
                OutlinedTextField(
                    value = hostInput,
                    onValueChange = model::updateHostInput,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = DashDogTheme.typography.t4ControlTitle,
                    label = { Text(stringResource(R.string.label_host_ip), style = DashDogTheme.typography.t5MicroLabel) },
                    singleLine = true,
                    colors = fieldColors(),
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // KeyboardType.Number only asks the on-screen keyboard for digits. The text
                    // still arrives as a String and is handed unchanged to updateTcpPortInput, the
                    // same as the UDP field beside it.
                    OutlinedTextField(
                        value = tcpPortInput,
                        onValueChange = model::updateTcpPortInput,
                        modifier = Modifier.weight(1f),
                        textStyle = DashDogTheme.typography.t4ControlTitle,
                        label = { Text(stringResource(R.string.label_tcp_port), style = DashDogTheme.typography.t5MicroLabel) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = fieldColors(),
                    )
                    // The UDP port field shares the row with the TCP field at equal weight, so
                    // each takes half the width minus the 8dp gap.
                    OutlinedTextField(
                        value = udpPortInput,
                        onValueChange = model::updateUdpPortInput,
                        modifier = Modifier.weight(1f),
                        textStyle = DashDogTheme.typography.t4ControlTitle,
                        label = { Text(stringResource(R.string.label_udp_port), style = DashDogTheme.typography.t5MicroLabel) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = fieldColors(),
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The emulator preset button exists only in debug builds. In a debug build,
                    // both buttons have weight 1f and split the row in half. In a release build,
                    // the connect button is the only weighted child and fills the row.
                    if (BuildConfig.DEBUG) {
                        DashDogTactileButton(
                            text = stringResource(R.string.btn_emulator_preset),
                            onClick = model::applyEmulatorLoopbackPcBridgeShortcut,
                            modifier = Modifier.weight(1f),
                            variant = TactileButtonVariant.SurfaceSteel,
                        )
                    }
                    // connectLan receives no arguments here. It relies on whatever host and port
                    // inputs the model currently holds.
                    DashDogTactileButton(
                        text = stringResource(R.string.btn_connect_host),
                        onClick = model::connectLan,
                        modifier = Modifier.weight(1f),
                        variant = TactileButtonVariant.PrimaryEmerald,
                    )
                }
            }
            ConnectMethod.USB_ADB -> {
                Text(
                    text = stringResource(R.string.usb_adb_instructions),
                    color = palette.iceWhite,
                    style = DashDogTheme.typography.bodyCopy,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The USB path has no input fields. connectAdbLocal is called with no arguments,
                // and the instructions text above is the only guidance shown.
                DashDogTactileButton(
                    text = stringResource(R.string.btn_connect_usb),
                    onClick = model::connectAdbLocal,
                    modifier = Modifier.fillMaxWidth(),
                    variant = TactileButtonVariant.PrimaryEmerald,
                )
            }
            // Three sub-views are chosen in order. On API 31 or later without permission, the
            // prompt is shown even when devices exist. Below API 31, the permission flag is
            // ignored, so a false hasBtPermission still falls through to the device list or the
            // empty message.
            ConnectMethod.BLUETOOTH -> {
                // Runtime Bluetooth permissions only exist from Android 12 (API 31) on.
                if (!hasBtPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Text(
                        text = stringResource(R.string.bt_permission_needed),
                        color = palette.telemetryAmber,
                        style = DashDogTheme.typography.bodyCopy,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // Both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are requested in one call. The
                    // screen changes only if the caller updates hasBtPermission after handling the
                    // result.
                    DashDogTactileButton(
                        text = stringResource(R.string.btn_grant_bt),
                        onClick = {
                            btPermLauncher.launch(
                                arrayOf(
                                    android.Manifest.permission.BLUETOOTH_CONNECT,
                                    android.Manifest.permission.BLUETOOTH_SCAN,
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = TactileButtonVariant.PrimaryAmber,
                    )
                } else if (bondedBtDevices.isEmpty()) {
                    // This message appears only when permission is present or not needed and the
                    // bonded list passed in is empty.
                    Text(
                        text = stringResource(R.string.no_bonded_bt),
                        color = palette.steelMuted,
                        style = DashDogTheme.typography.bodyCopy,
                    )
                } else {
                    // One row is drawn per bonded device, in the order the list supplies them,
                    // with 8dp between rows.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (device in bondedBtDevices) {
                            // The modifier order matters here. Because clickable comes before
                            // padding, the whole chrome area, padding included, responds to a tap.
                            // The minimum height of 52dp keeps short rows easy to hit. Each row's
                            // lambda captures its own device for connectBluetooth.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .defaultMinSize(minHeight = 52.dp)
                                    .cockpitModuleChrome(palette.panelSurface)
                                    .clickable { model.connectBluetooth(device) }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // The name sits above the address in a start-aligned column.
                                    // Both are shown as given, with no fallback for a blank name.
                                    Text(
                                        text = device.name,
                                        color = palette.iceWhite,
                                        style = DashDogTheme.typography.t4ControlTitle,
                                    )
                                    Text(
                                        text = device.address,
                                        color = palette.steelMuted,
                                        style = DashDogTheme.typography.t5MicroLabel,
                                    )
                                }
                                // SpaceBetween pushes this hint to the far end of the row,
                                // opposite the name and address column.
                                Text(
                                    text = stringResource(R.string.tap_to_connect),
                                    color = palette.shiftEmerald,
                                    style = DashDogTheme.typography.t5MicroLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
