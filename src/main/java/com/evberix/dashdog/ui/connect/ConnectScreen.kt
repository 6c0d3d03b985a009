package com.evberix.dashdog.ui.connect

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.transport.TransportState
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
    val connectMethod = viewModel.connectMethod.collectAsState()
    val hostInput = viewModel.hostInput.collectAsState()
    val tcpPortInput = viewModel.tcpPortInput.collectAsState()
    val udpPortInput = viewModel.udpPortInput.collectAsState()
    val discoveredHosts = viewModel.discoveredHosts.collectAsState()
    val bondedBtDevices = viewModel.bondedBtDevices.collectAsState()
    val hasBtPermission = viewModel.hasBtPermission.collectAsState()
    val transportState = viewModel.transportState.collectAsState()
    val qrStatusMessage = viewModel.qrStatusMessage.collectAsState()

    // PT-BR: opções avançadas ocultas por padrão; revelar com "Advanced".
    val showAdvanced = remember { mutableStateOf(false) }
    // PT-BR: diálogo de confirmação para desligar o PC Bridge.
    val showCloseBridgeConfirm = remember { mutableStateOf(false) }

    // PT-BR: ao passar de não-`Connected` para `Connected`, voltar automaticamente ao cockpit.
    var wasConnectedOnEnter by remember {
        // Seeded from the state at first composition, so opening this screen while already
        // Connected does not bounce straight back to the cockpit.
        mutableStateOf(transportState.value is TransportState.Connected)
    }
    // Also runs on first composition; with the flag seeded true for an existing connection, that
    // first Connected is ignored.
    LaunchedEffect(transportState.value) {
        when (transportState.value) {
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
        StartLanDiscoveryReference(viewModel)()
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
            item { ConnectItemContent(onBackToCockpit = onBackToCockpit, palette = palette) }

            // PT-BR: estado atual da conexão, desconectar e pedido de desligamento do PC Bridge.
            item { ConnectStatusItem(palette, transportState, viewModel, showCloseBridgeConfirm)(this) }

            // PT-BR: PCs achados na LAN; toque conecta, lista vazia oferece nova busca.
            item { with(ConnectScreenNearbyPcsItem(palette, viewModel, discoveredHosts)) { Content() } }

            // PT-BR: conexão secundária por QR ou link colado.
            item {
                SectionChassis(title = stringResource(R.string.qr_quick_title)) {
                    ConnectScreenLinkEntry(palette, context, this, viewModel, qrStatusMessage).Content()
                }
            }

            // PT-BR: método de conexão (Wi-Fi, USB, Bluetooth), host + portas — recolhidos por padrão.
            item {
                with(
                    ConnectScreenAdvancedOptions(
                        palette, showAdvanced, viewModel, btPermLauncher, connectMethod,
                        hostInput, tcpPortInput, udpPortInput, hasBtPermission, bondedBtDevices,
                    ),
                ) { invoke() }
            }

            // PT-BR: ação final — voltar ao cockpit.
            item {
                // This button and the header's back button both call onBackToCockpit, so leaving
                // works from either end of the list.
                DashDogTactileButton(
                    text = stringResource(R.string.action_back_to_cockpit),
                    onClick = onBackToCockpit,
                    variant = TactileButtonVariant.SurfaceSteel,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The dialog sits in the Box beside the list, outside the LazyColumn, so it does not
        // depend on which items are composed.
        if (showCloseBridgeConfirm.value) {
            AlertDialog(
                onDismissRequest = { showCloseBridgeConfirm.value = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showCloseBridgeConfirm.value = false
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
                    TextButton(onClick = { showCloseBridgeConfirm.value = false }) {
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
internal fun SectionChassis(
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
internal fun TransportModeTab(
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
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = DashDogTheme.palette.iceWhite,
    unfocusedTextColor = DashDogTheme.palette.iceWhite,
    cursorColor = DashDogTheme.palette.telemetryAmber,
    focusedBorderColor = DashDogTheme.palette.telemetryAmber,
    unfocusedBorderColor = DashDogTheme.palette.hairlineDivider,
    focusedLabelColor = DashDogTheme.palette.telemetryAmber,
    unfocusedLabelColor = DashDogTheme.palette.steelMuted,
)

/** PT-BR: recusa URLs, espaços e caminhos; aceita hostname com ponto ou `localhost`. */
internal fun isPlausibleHostAddress(raw: String): Boolean {
    if (raw.contains("://")) return false
    if (raw.contains(' ')) return false
    if (raw.contains('/')) return false
    return PLAUSIBLE_HOST_REGEX.matches(raw) &&
        (raw.contains('.') || raw.equals("localhost", ignoreCase = true))
}
