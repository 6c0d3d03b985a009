package com.evberix.dashdog.ui.connect

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.ConnectMethod
import com.evberix.dashdog.viewmodel.DashDogViewModel
import kotlin.text.Regex

// PT-BR: regex de hostname/IPv4 plausível usada por `isPlausibleHostAddress`.
private val PLAUSIBLE_HOST_REGEX = Regex("^[a-zA-Z0-9._-]{1,253}$")

// PT-BR: tela de conexão — rede local, QR e Bluetooth opcional.
// PT-BR: `onBackToCockpit` volta ao cockpit (botão "Back" ou saída automática ao conectar).
@Composable
fun ConnectScreen(
    viewModel: DashDogViewModel,
    onBackToCockpit: () -> Unit,
) {
    // The palette is read once per composition and reused across all sections below.
    val palette = DashDogTheme.palette

    val context = LocalContext.current
    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // affected sections.
    val connectMethod by viewModel.connectMethod.collectAsState()
    val hostInput by viewModel.hostInput.collectAsState()
    val tcpPortInput by viewModel.tcpPortInput.collectAsState()
    val udpPortInput by viewModel.udpPortInput.collectAsState()
    val discoveredHosts by viewModel.discoveredHosts.collectAsState()
    val bondedBtDevices by viewModel.bondedBtDevices.collectAsState()
    val hasBtPermission by viewModel.hasBtPermission.collectAsState()
    val transportState by viewModel.transportState.collectAsState()
    val qrStatusMessage by viewModel.qrStatusMessage.collectAsState()

    // PT-BR: portas avançadas ocultas por padrão; revelar com "Advanced".
    var showAdvanced by remember { mutableStateOf(false) }
    // PT-BR: diálogo de confirmação para desligar o PC Bridge.
    var showCloseBridgeConfirm by remember { mutableStateOf(false) }

    // PT-BR: ao passar de não-`Connected` para `Connected`, voltar automaticamente ao cockpit.
    var wasConnectedOnEnter by remember {
        // Seeded from the state at first composition, so opening this screen while already
        // Connected does not bounce straight back to the cockpit.
        mutableStateOf(transportState is TransportState.Connected)
    }
    // Also runs on first composition; with the flag seeded true for an existing connection, that
    // first Connected is ignored.
    LaunchedEffect(transportState) {
        when (transportState) {
            is TransportState.Connected -> {
                // Only a transition into Connected returns to the cockpit. Any other state clears
                // the flag, so after a drop and a reconnect on this screen, the next Connected
                // does return.
                if (!wasConnectedOnEnter) onBackToCockpit()
            }
            else -> wasConnectedOnEnter = false
        }
    }

    // PT-BR: launcher de permissões Bluetooth; ao voltar, reavalia o estado do Bluetooth.
    val btPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { viewModel.refreshBluetoothState() }

    // PT-BR: descoberta na LAN enquanto a tela está visível.
    DisposableEffect(Unit) {
        // Keyed on Unit, so discovery starts once per entry into the composition, not on each
        // recomposition.
        viewModel.startLanDiscovery()
        // Paired with the start above, so discovery runs only while this screen is composed.
        onDispose { viewModel.stopLanDiscovery() }
    }

    // PT-BR: insets seguros somados ao padding do conteúdo rolável.
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.oledBlack),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = safePadding.calculateLeftPadding(LayoutDirection.Ltr) + 16.dp,
                end = safePadding.calculateRightPadding(LayoutDirection.Ltr) + 16.dp,
                top = safePadding.calculateTopPadding() + 12.dp,
                bottom = safePadding.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // PT-BR: cabeçalho com "Back to cockpit" e título da tela.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This button and the one at the bottom both call onBackToCockpit, so leaving
                    // works from either end of the list.
                    DashDogTactileButton(
                        text = stringResource(R.string.action_back_to_cockpit),
                        onClick = onBackToCockpit,
                        variant = TactileButtonVariant.SurfaceSteel,
                        leadingIcon = Icons.Filled.ArrowBack,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { contentDescription = "Back to cockpit" },
                    )
                    Text(
                        text = stringResource(R.string.connect_screen_title),
                        color = palette.iceWhite,
                        style = DashDogTheme.typography.t2Subsection,
                    )
                }
            }

            // PT-BR: estado atual da conexão e pedido de desligamento do PC Bridge.
            if (transportState !is TransportState.Disconnected) {
                item {
                    SectionChassis(title = stringResource(R.string.connect_section_status)) {
                        Text(
                            text = stringResource(
                                R.string.connect_status_line,
                                transportState.toDisplayLabel(),
                            ),
                            color = palette.telemetryAmber,
                            style = DashDogTheme.typography.t3ManualControl,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.connect_shutdown_hint),
                            color = palette.steelMuted,
                            style = DashDogTheme.typography.t5MicroLabel,
                        )
                        Spacer(Modifier.height(8.dp))
                        // This button only opens the confirmation dialog. The shutdown is sent
                        // only from the dialog's confirm action.
                        DashDogTactileButton(
                            text = stringResource(R.string.connect_shutdown_button),
                            onClick = { showCloseBridgeConfirm = true },
                            variant = TactileButtonVariant.SurfaceSteel,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .semantics { contentDescription = "Shutdown Host" },
                            leadingIcon = Icons.Filled.Close,
                        )
                    }
                }
            }

            // PT-BR: clique em host descoberto preenche os campos de conexão.
            item {
                SectionChassis(title = stringResource(R.string.connect_section_discovered)) {
                    // An empty discovery list shows a hint instead of an empty column.
                    if (discoveredHosts.isEmpty()) {
                        Text(
                            text = stringResource(R.string.connect_section_discovered_empty),
                            color = palette.etchedSilver,
                            style = DashDogTheme.typography.t5MicroLabel,
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            discoveredHosts.forEach { host ->
                                val line = if (host.port != null) {
                                    "${host.displayName}\n${host.host}:${host.port}"
                                } else {
                                    "${host.displayName}\n${host.host}"
                                }
                                // A tap only fills the connection fields through
                                // applyDiscoveredHost. Connecting still goes through the Connect
                                // button.
                                DashDogTactileButton(
                                    text = line,
                                    onClick = { viewModel.applyDiscoveredHost(host) },
                                    variant = TactileButtonVariant.SurfaceSteel,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }

            // PT-BR: conexão secundária por QR.
            item {
                SectionChassis(title = stringResource(R.string.connect_section_secondary)) {
                    Text(
                        text = stringResource(R.string.connect_secondary_hint),
                        color = palette.steelMuted,
                        style = DashDogTheme.typography.t5MicroLabel,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The old QR message is cleared and both flags are set before requestQrScan,
                    // so they are already in place when the scan starts.
                    DashDogTactileButton(
                        text = stringResource(R.string.connect_secondary_scan),
                        onClick = {
                            viewModel.clearQrStatus()
                            viewModel.setSuppressQrAutoReturn(true)
                            viewModel.notifyQrScanActiveForModuleScheduling(true)
                            viewModel.requestQrScan(context)
                        },
                        variant = TactileButtonVariant.PrimaryAmber,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Shown only while a message is non-null. The polite live region lets
                    // accessibility services announce a new message without interrupting.
                    qrStatusMessage?.let { raw ->
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = raw,
                            color = palette.alertCrimson,
                            style = DashDogTheme.typography.t5MicroLabel,
                            modifier = Modifier.semantics {
                                contentDescription = "QR status"
                                liveRegion = LiveRegionMode.Polite
                            },
                        )
                    }
                }
            }

            // PT-BR: conexão manual (host + portas) e Bluetooth opcional.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionChassis(title = stringResource(R.string.connect_section_connection)) {
                        // The host label and placeholder switch only on connectMethod ==
                        // ConnectMethod.WirelessLan. The field value and its handler are the same
                        // for both.
                        val emulator = connectMethod == ConnectMethod.WirelessLan
                        OutlinedTextField(
                            value = hostInput,
                            onValueChange = viewModel::updateHostInput,
                            label = {
                                Text(
                                    text = if (emulator) {
                                        stringResource(R.string.connect_label_host_emulator)
                                    } else {
                                        stringResource(R.string.connect_label_host)
                                    },
                                )
                            },
                            placeholder = {
                                Text(
                                    text = if (emulator) {
                                        stringResource(R.string.connect_placeholder_host_emulator)
                                    } else {
                                        stringResource(R.string.connect_placeholder_host)
                                    },
                                )
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                            colors = fieldColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = tcpPortInput,
                            onValueChange = viewModel::updateTcpPortInput,
                            label = { Text(text = stringResource(R.string.connect_label_tcp_port)) },
                            placeholder = { Text(text = stringResource(R.string.connect_placeholder_tcp_port)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = fieldColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )

                        // PT-BR: porta UDP e atalhos de emulador — recolhidos por padrão.
                        TextButton(
                            onClick = { showAdvanced = !showAdvanced },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The label text follows showAdvanced, so it always names the next
                            // action (show or hide).
                            Text(
                                text = stringResource(
                                    if (showAdvanced) R.string.connect_advanced_hide
                                    else R.string.connect_advanced_show,
                                ),
                                color = palette.telemetryAmber,
                                style = DashDogTheme.typography.t5MicroLabel.copy(fontSize = 12.sp),
                            )
                        }

                        // The fade and expand are combined on enter, and the fade and shrink on
                        // exit. The UDP field stays in the tree only while visible or animating.
                        AnimatedVisibility(
                            visible = showAdvanced,
                            enter = fadeIn() + expandVertically(),
                            exit = fadeOut() + shrinkVertically(),
                        ) {
                            Column {
                                OutlinedTextField(
                                    value = udpPortInput,
                                    onValueChange = viewModel::updateUdpPortInput,
                                    label = { Text(text = stringResource(R.string.connect_label_udp_port)) },
                                    placeholder = { Text(text = stringResource(R.string.connect_placeholder_udp_port)) },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    colors = fieldColors(),
                                    modifier = Modifier.fillMaxWidth(),
                                )

                                // This is checked again inside AnimatedVisibility. When the
                                // section is collapsed, showAdvanced is already false during the
                                // exit animation, so the shortcuts vanish at once while the UDP
                                // field shrinks out.
                                if (showAdvanced) {
                                    // PT-BR: atalhos de endereço para o emulador (loopback e LAN física).
                                    DashDogTactileButton(
                                        text = stringResource(R.string.connect_shortcut_emulator_loopback),
                                        onClick = viewModel::applyEmulatorLoopbackPcBridgeShortcut,
                                        variant = TactileButtonVariant.SurfaceSteel,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .semantics { contentDescription = "Emulator loopback port" },
                                    )
                                    DashDogTactileButton(
                                        text = stringResource(R.string.connect_shortcut_emulator_physical_lan),
                                        onClick = viewModel::applyEmulatorPhysicalLanShortcut,
                                        variant = TactileButtonVariant.SurfaceSteel,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                    Text(
                                        text = stringResource(R.string.connect_shortcut_emulator_hint),
                                        color = palette.steelMuted,
                                        style = DashDogTheme.typography.t5MicroLabel,
                                    )
                                }
                            }
                        }
                    }

                    // PT-BR: Bluetooth clássico opcional; pede permissão só quando o piloto toca o botão.
                    SectionChassis(title = stringResource(R.string.connect_section_bluetooth)) {
                        Text(
                            text = stringResource(R.string.connect_bt_info),
                            color = palette.steelMuted,
                            style = DashDogTheme.typography.t5MicroLabel,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Branch order matters. Permission is checked first, so the empty-device
                        // text and the device list appear only once permission is held.
                        when {
                            !hasBtPermission -> {
                                // The permission result map is ignored. Bluetooth state is re-read
                                // whether the user grants or denies, and hasBtPermission then
                                // decides which branch shows.
                                DashDogTactileButton(
                                    text = stringResource(R.string.connect_btn_bt_permission),
                                    onClick = {
                                        btPermLauncher.launch(bluetoothPermissionsRequired())
                                    },
                                    variant = TactileButtonVariant.SurfaceSteel,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 48.dp)
                                        .semantics { contentDescription = "Authorize Bluetooth" },
                                    leadingIcon = Icons.Filled.Star,
                                )
                            }
                            bondedBtDevices.isEmpty() -> {
                                Text(
                                    text = stringResource(R.string.connect_empty_bt),
                                    color = palette.etchedSilver,
                                    style = DashDogTheme.typography.t5MicroLabel,
                                )
                            }
                            else -> {
                                // This is a vertical lazy list nested inside the outer LazyColumn.
                                // It needs the bounded max height, because Compose refuses a
                                // nested same-direction scrollable with unbounded height.
                                LazyColumn(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 120.dp),
                                    contentPadding = PaddingValues(vertical = 4.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Items are keyed by address, so addresses in bondedBtDevices
                                    // must be unique. Compose rejects duplicate keys in one lazy
                                    // list.
                                    items(bondedBtDevices, key = { it.address }) { device ->
                                        DashDogTactileButton(
                                            text = "${device.name}\n${device.address}",
                                            onClick = {
                                                viewModel.upScheduleAndSelectBluetoothDevice(device)
                                            },
                                            variant = TactileButtonVariant.SurfaceSteel,
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // PT-BR: ações finais — conectar ou voltar ao cockpit.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DashDogTactileButton(
                        text = stringResource(R.string.connect_btn_connect),
                        onClick = { viewModel.connect() },
                        variant = TactileButtonVariant.PrimaryAmber,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    DashDogTactileButton(
                        text = stringResource(R.string.action_back_to_cockpit),
                        onClick = onBackToCockpit,
                        variant = TactileButtonVariant.SurfaceSteel,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // The dialog sits in the Box beside the list, outside the LazyColumn, so it does not
        // depend on which items are composed.
        if (showCloseBridgeConfirm) {
            AlertDialog(
                onDismissRequest = { showCloseBridgeConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showCloseBridgeConfirm = false
                            viewModel.shutdownRemotePcBridge()
                        },
                    ) {
                        Text(
                            text = stringResource(R.string.connect_shutdown_dialog_confirm),
                            color = palette.alertCrimson,
                            style = DashDogTheme.typography.t5MicroLabel.copy(fontSize = 12.sp),
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showCloseBridgeConfirm = false }) {
                        Text(
                            text = stringResource(R.string.connect_shutdown_dialog_cancel),
                            color = palette.steelMuted,
                            style = DashDogTheme.typography.t5MicroLabel.copy(fontSize = 12.sp),
                        )
                    }
                },
                title = {
                    Text(
                        text = stringResource(R.string.connect_shutdown_dialog_title),
                        style = DashDogTheme.typography.t3ManualControl,
                    )
                },
                text = {
                    Text(
                        text = stringResource(R.string.connect_shutdown_dialog_message),
                        style = DashDogTheme.typography.t5MicroLabel.copy(fontSize = 12.sp),
                    )
                },
                containerColor = palette.carbonChassis,
                titleContentColor = palette.iceWhite,
                textContentColor = palette.steelMuted,
            )
        }
    }
}

// PT-BR: módulo com cromado de cockpit e título opcional em caixa alta.
@Composable
private fun SectionChassis(
    title: String,
    content: @Composable () -> Unit,
) {
    val palette = DashDogTheme.palette
    // The chrome is applied before the padding. The 14 dp padding therefore sits inside the chrome
    // background rather than outside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cockpitModuleChrome(palette.carbonChassis, 8.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With a blank title, both the header text and its 10 dp spacer are skipped, and the
        // content starts at the top padding.
        if (title.isNotBlank()) {
            Text(
                text = title.uppercase(),
                color = palette.steelMuted,
                style = DashDogTheme.typography.t5MicroLabel,
            )
            Spacer(Modifier.height(10.dp))
        }
        content()
    }
}

// PT-BR: aba de modo de transporte — toque mínimo de 48 dp, âmbar quando selecionada.
@Composable
private fun TransportModeTab(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = DashDogTheme.palette
    // The selected state changes both the button variant and the label color. When unselected, a
    // null override leaves the variant's own label color.
    val variant = if (selected) TactileButtonVariant.PrimaryAmber else TactileButtonVariant.SurfaceSteel
    val textColor = if (selected) palette.telemetryAmber else null
    // defaultMinSize keeps at least a 48 dp touch target but still lets the caller's modifier make
    // the tab taller.
    DashDogTactileButton(
        text = label,
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 48.dp),
        variant = variant,
        leadingIcon = icon,
        labelColorOverride = textColor,
    )
}

// PT-BR: cores dos campos — moldura em hairline, label em steelMuted, âmbar só em foco.
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = DashDogTheme.palette.iceWhite,
    unfocusedTextColor = DashDogTheme.palette.iceWhite,
    cursorColor = DashDogTheme.palette.telemetryAmber,
    focusedBorderColor = DashDogTheme.palette.telemetryAmber,
    unfocusedBorderColor = DashDogTheme.palette.hairlineDivider,
    focusedLabelColor = DashDogTheme.palette.telemetryAmber,
    unfocusedLabelColor = DashDogTheme.palette.steelMuted,
)

/** PT-BR: recusa URLs, espaços e caminhos; aceita hostname com ponto ou `localhost`. */
private fun isPlausibleHostAddress(raw: String): Boolean {
    if (raw.contains("://")) return false
    if (raw.contains(' ')) return false
    if (raw.contains('/')) return false
    return PLAUSIBLE_HOST_REGEX.matches(raw) &&
        (raw.contains('.') || raw.equals("localhost", ignoreCase = true))
}
