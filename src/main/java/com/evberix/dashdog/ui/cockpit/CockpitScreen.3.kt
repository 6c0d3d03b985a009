package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.designsystem.CockpitIcons
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTactileIconButton
import com.evberix.dashdog.designsystem.GtooniumFontFamily
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.R
import com.evberix.dashdog.telemetry.SessionStatsSnapshot
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.DashboardViewModel
import com.evberix.dashdog.viewmodel.TelemetrySourceMode
import kotlin.math.roundToInt

@Suppress("AssignedValueIsNeverRead")
@Composable
fun CockpitScreen(
    viewModel: DashboardViewModel,
    showBackHint: Boolean,
    showTelemetryBanner: Boolean,
    onDismissTelemetryBanner: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenConnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onRequestClosePcBridge: () -> Unit,
) {
    // The state is read once per recomposition. Each uiState emission recomposes the whole screen.
    val state = viewModel.uiState.collectAsState().value
    val preset = state.currentPreset
    // Box mode always selects page 1 and every other mode page 0, so this bar only ever labels the
    // first two pages, even for presets with more.
    val activePageIdx = if (state.isBoxMode) 1 else 0
    val presets = state.availablePresets
    val activePresetIdx = state.activePresetIndex
    val palette = DashDogTheme.palette

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.carbonChassis)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        CockpitStatusBar(
            sourceMode = state.sourceMode,
            transportState = state.transportState,
            presets = presets,
            activePresetIdx = activePresetIdx,
            preset = preset,
            activePageIdx = activePageIdx,
            sessionStats = state.sessionStats,
            onResetSessionStats = { viewModel.resetSessionStats() },
            onSelectPresetIndex = { viewModel.selectPresetIndex(it) },
            onTogglePage = { viewModel.togglePage() },
            onCycleDemo = { viewModel.cycleDemoTier() },
            onRequestClosePcBridge = onRequestClosePcBridge,
            onOpenEditor = onOpenEditor,
            onOpenConnect = onOpenConnect,
            onOpenSettings = onOpenSettings,
        )
    }
}

// Top bar: link indicator, preset menu, page toggle, session stats and the action buttons.
@Suppress("AssignedValueIsNeverRead")
@Composable
private fun CockpitStatusBar(
    sourceMode: TelemetrySourceMode,
    transportState: TransportState,
    presets: List<DashboardPreset>,
    activePresetIdx: Int,
    preset: DashboardPreset?,
    activePageIdx: Int,
    sessionStats: SessionStatsSnapshot,
    onResetSessionStats: () -> Unit,
    onSelectPresetIndex: (Int) -> Unit,
    onTogglePage: () -> Unit,
    onCycleDemo: () -> Unit,
    onRequestClosePcBridge: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenConnect: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val palette = DashDogTheme.palette
    // Menu open state is local to this bar. Choosing a preset or dismissing the menu closes it.
    var expanded by remember { mutableStateOf(false) }

    // This text serves only as the link icon's content description. Demo and idle modes always
    // read as disconnected.
    val telemetryText =
        when (sourceMode) {
            TelemetrySourceMode.DEMO_TRUCK -> stringResource(R.string.status_disconnected)
            TelemetrySourceMode.DEMO_GT3 -> stringResource(R.string.status_disconnected)
            TelemetrySourceMode.USB_ADB,
            TelemetrySourceMode.BLUETOOTH,
            TelemetrySourceMode.LAN,
            -> {
                when (transportState) {
                    is TransportState.Connected -> stringResource(R.string.action_connect)
                    is TransportState.Connecting, is TransportState.Reconnecting -> stringResource(R.string.status_connecting)
                    is TransportState.Error -> stringResource(R.string.status_disconnected)
                    TransportState.Disconnected -> stringResource(R.string.status_disconnected)
                }
            }
            TelemetrySourceMode.IDLE -> stringResource(R.string.status_disconnected)
        }

    val telemetryTextColor =
        when (sourceMode) {
            TelemetrySourceMode.USB_ADB,
            TelemetrySourceMode.BLUETOOTH,
            TelemetrySourceMode.LAN,
            -> {
                when (transportState) {
                    is TransportState.Connected -> palette.shiftEmerald
                    is TransportState.Connecting, is TransportState.Reconnecting -> palette.telemetryAmber
                    is TransportState.Error -> palette.redlineCrimson
                    TransportState.Disconnected -> palette.steelMuted
                }
            }
            // Idle is dimmed to 65% alpha so it reads fainter than the demo modes, which use the
            // same base colour.
            TelemetrySourceMode.IDLE -> palette.steelMuted.copy(alpha = 0.65f)
            TelemetrySourceMode.DEMO_TRUCK, TelemetrySourceMode.DEMO_GT3 -> palette.steelMuted
        }

    // Demo and idle modes have no link of their own and fall back to the Wi-Fi icon.
    val telemetryIcon =
        when (sourceMode) {
            TelemetrySourceMode.USB_ADB -> CockpitIcons.usbCable
            TelemetrySourceMode.BLUETOOTH -> CockpitIcons.bluetoothLink
            TelemetrySourceMode.LAN,
            -> CockpitIcons.wifiLink
            else -> CockpitIcons.wifiLink
        }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .cockpitModuleChrome(palette.carbonChassis, 8.dp)
                .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The link icon opens the connect screen, the same target as the Connect button.
            DashDogTactileIconButton(
                imageVector = telemetryIcon,
                contentDescription = telemetryText,
                onClick = onOpenConnect,
                compact = true,
                iconTint = telemetryTextColor,
            )

            Box(contentAlignment = Alignment.TopStart) {
                DashDogTactileButton(
                    text = resolvePresetDisplayName(preset) + " ▾",
                    onClick = { expanded = true },
                    variant = TactileButtonVariant.SurfaceSteel,
                    compact = true,
                    textColorOverride = palette.telemetryAmber,
                )
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier
                        .background(palette.carbonChassis)
                        .border(1.dp, palette.hairlineDivider, RoundedCornerShape(8.dp)),
                ) {
                    // If activePresetIdx is outside the list, no row is marked.
                    presets.forEachIndexed { idx, p ->
                        val isSelected = idx == activePresetIdx
                        val displayName = resolvePresetDisplayName(p)
                        // The menu closes before the selection is forwarded, so it never stays
                        // open over the newly chosen preset.
                        DropdownMenuItem(
                            text = {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                ) {
                                    // Unselected rows get a space so every name starts at the same
                                    // column in the monospace marker slot.
                                    Text(
                                        text = if (isSelected) "▸" else " ",
                                        fontSize = 9.sp,
                                        color = palette.telemetryAmber,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                    Text(
                                        text = displayName,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = palette.labelWhite,
                                        fontFamily = GtooniumFontFamily,
                                    )
                                }
                            },
                            onClick = {
                                expanded = false
                                onSelectPresetIndex(idx)
                            },
                        )
                    }
                }
			}

			// The page toggle appears only when there is a second page to switch to. A null preset
			// or a single-page preset shows no toggle.
			if (preset != null && preset.pages.size > 1) {
            // The size > 1 guard means index 0 or 1 always exists. A null id matches none of the
            // id checks and falls through to the page-count branches.
            val pageId = preset.pages.getOrNull(activePageIdx)?.id
            val modeLabel =
                when {
                    // Checks run in order on substrings of the page id, so an id holding both
                    // "gps_map" and "switch" is labelled as the map. For example,
                    // "main_switch_panel" on page 2 of 3 reads as the button box with "(2/3)".
                    pageId?.contains("gps_map") == true -> stringResource(R.string.page_gps_map) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId?.contains("switch") == true -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId?.contains("button") == true -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId?.contains("control") == true -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId == "pit_tires" -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    // This applies only to exactly two pages whose id matches none of the checks
                    // above. It appends no counter and picks the label from the index alone.
                    preset.pages.size == 2 -> if (activePageIdx == 0) stringResource(R.string.page_button_box) else stringResource(R.string.page_cluster)
                    else -> stringResource(R.string.page_cluster) + " (${activePageIdx + 1}/${preset.pages.size})"
                }
            DashDogTactileButton(
                text = modeLabel,
                onClick = onTogglePage,
                variant = TactileButtonVariant.SurfaceSteel,
                compact = true,
                textColorOverride = palette.shiftEmerald,
            )
            }

            // Stats stay hidden until max speed reaches 5 km/h or distance reaches 0.1 km. For
            // example, 4.6 km/h with 0.05 km shows nothing. A reset that drops both below the
            // thresholds hides the button again.
            if (sessionStats.sessionMaxSpeedKmh >= 5f || sessionStats.sessionDistanceKm >= 0.1f) {
                DashDogTactileButton(
                    text = stringResource(
                        R.string.session_stats_format,
                        sessionStats.sessionMaxSpeedKmh.roundToInt(),
                        sessionStats.sessionDistanceKm,
                    ),
                    onClick = onResetSessionStats,
                    variant = TactileButtonVariant.SurfaceSteel,
                    compact = true,
                    textColorOverride = palette.steelMuted,
                )
            }

        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // This keys on the transport state alone, so the close button shows whenever a link is
            // up, whatever the source mode.
            if (transportState is TransportState.Connected) {
                DashDogTactileButton(
                    text = stringResource(R.string.btn_close_pc_bridge),
                    onClick = onRequestClosePcBridge,
                    variant = TactileButtonVariant.DangerCrimson,
                    compact = true,
                )
            }
            // The demo toggle exists only while no real transport source is chosen. Its label
            // reflects whether a demo mode is active, and a tap cycles the demo tier.
            if (sourceMode == TelemetrySourceMode.IDLE ||
                sourceMode == TelemetrySourceMode.DEMO_TRUCK ||
                sourceMode == TelemetrySourceMode.DEMO_GT3
            ) {
                val isDemoActive = sourceMode == TelemetrySourceMode.DEMO_TRUCK || sourceMode == TelemetrySourceMode.DEMO_GT3
                DashDogTactileButton(
                    text = stringResource(
                        if (isDemoActive) {
                            R.string.action_demo_on
                        } else {
                            R.string.action_demo_off
                        },
                    ),
                    onClick = onCycleDemo,
                    variant = TactileButtonVariant.SurfaceSteel,
                    compact = true,
                    textColorOverride = if (isDemoActive) palette.telemetryAmber else palette.steelMuted,
                )
            }
            DashDogTactileButton(
                text = stringResource(R.string.action_edit),
                onClick = onOpenEditor,
                variant = TactileButtonVariant.SurfaceSteel,
                compact = true,
                textColorOverride = palette.telemetryAmber,
            )
            DashDogTactileButton(
                text = stringResource(R.string.action_connect),
                onClick = onOpenConnect,
                variant = TactileButtonVariant.PrimaryEmerald,
                compact = true,
            )
            DashDogTactileIconButton(
                imageVector = CockpitIcons.settingsGear,
                contentDescription = stringResource(R.string.action_settings),
                onClick = onOpenSettings,
                compact = true,
            )
        }
    }
}

@Composable
private fun resolvePresetDisplayName(p: DashboardPreset?): String {
    // With no preset loaded, the menu button shows the literal text "Preset".
    if (p == null) return "Preset"
    val baseName =
        when {
            // Demo titles lose their prefix, so "DEMO · GT3 Sprint" shows as "GT3 SPRINT". Other
            // titles are cut at the first " (", so "Night Run (wide)" shows as "NIGHT RUN".
            p.title.startsWith("DEMO ·", ignoreCase = true) ->
                p.title.substringAfter("DEMO ·").trim()
            else -> p.title.substringBefore(" (").trim()
        }
    // Only this base name is swapped for the localized default label. Every other name is shown in
    // upper case.
    return if (baseName.equals("Default Truck", ignoreCase = true)) {
        stringResource(R.string.preset_default)
    } else {
        baseName.uppercase()
    }
}
