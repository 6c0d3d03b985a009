package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.ButtonSpec
import com.evberix.dashdog.viewmodel.DashDogViewModel
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun CockpitScreen(
    viewModel: DashDogViewModel,
    onOpenConnect: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val palette = DashDogTheme.palette
    val presets by viewModel.presets.collectAsState()
    val pi by viewModel.activePresetIndex.collectAsState()
    val gi by viewModel.activePageIndex.collectAsState()
    val mode by viewModel.sourceMode.collectAsState()
    val ts by viewModel.transportState.collectAsState()
    val reducedMotion by viewModel.reducedMotion.collectAsState()
    var showCloseBridgeConfirm by remember { mutableStateOf(false) }
    val oledDrift by viewModel.oledBurnInDrift.collectAsState()
    val sessionMeta by viewModel.sessionMeta.collectAsState()
    val sessionStats by viewModel.sessionStats.collectAsState()
    val trackGeometry by viewModel.trackGeometry.collectAsState()
    val flagsBits by viewModel.flagsFlow.collectAsState()
    val unitsImperial by viewModel.useImperialUnits.collectAsState()
    val presetPushNotice by viewModel.presetPushNotice.collectAsState()

    // Per-frame scratch state, updated from the frame loop below.
    val frame = remember { CockpitFrameState() }
    // Copied on every recomposition so the frame state follows the units setting without
    // restarting the frame loop.
    frame.useImperialUnits = unitsImperial

    val density = LocalDensity.current
    // The drift amplitude is 2 dp, about 6 px at density 3.0.
    val driftMaxPx = with(density) { 2.dp.toPx() }
    // Single frame clock for the cockpit: it copies the telemetry snapshot, advances
    // the panel-smoothing filters, and computes the burn-in drift every frame.
    LaunchedEffect(oledDrift) {
        var lastSmoothNs = 0L
        while (true) {
            withFrameNanos { t ->
                val dtSec = if (lastSmoothNs == 0L) {
                    0.016f
                } else {
                    ((t - lastSmoothNs) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
                }
                lastSmoothNs = t
                frame.frameNanos = t
                viewModel.telemetryStore.readLatestInto(frame.snapshot)
                // Smoothing runs after the snapshot is copied, so the filters advance toward this
                // frame's telemetry, not the previous one.
                frame.stepSmoothing(dtSec)
                if (oledDrift) {
                    val tt = t / 1e9
                    // The two axes use different rates, so the offset wanders rather than
                    // retracing one line; each axis stays within ±driftMaxPx.
                    frame.driftOffsetXPx = (sin(tt * 0.05235987755982988) * driftMaxPx).toFloat()
                    frame.driftOffsetYPx = (cos(tt * 0.06981317007977318) * driftMaxPx).toFloat()
                } else {
                    frame.driftOffsetXPx = 0f
                    frame.driftOffsetYPx = 0f
                }
                // Signals draw-phase readers that a new frame is ready.
                frame.drawTick.longValue = t
            }
        }
    }

    // An out-of-range preset index yields null and the grid is not shown.
    val preset = presets.getOrElse(pi) { null }
    val page = preset?.let { pres ->
        pres.pages.getOrElse(gi.coerceIn(0, (pres.pages.size - 1).coerceAtLeast(0))) { null }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(palette.oledBlack),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered per viewModel so the status bar gets the same lambda instances across
            // recompositions.
            val onResetSessionStats = remember(viewModel) { { viewModel.resetSessionStats() } }
            val onSelectPresetIndex = remember(viewModel) { { i: Int -> viewModel.selectPresetIndex(i) } }
            val onTogglePage = remember(viewModel) { { viewModel.togglePage() } }
            val onCycleDemoProfile = remember(viewModel) { { viewModel.cycleDemoProfile() } }
            CockpitStatusBar(
                mode,
                ts,
                presets,
                pi,
                preset,
                gi,
                sessionStats,
                onResetSessionStats,
                onSelectPresetIndex,
                onTogglePage,
                onCycleDemoProfile,
                { showCloseBridgeConfirm = true },
                onOpenEditor,
                onOpenConnect,
                onOpenSettings,
            )
            Spacer(Modifier.height(4.dp))
            if (presetPushNotice != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp)
                        .cockpitModuleChrome(palette.panelSurface, 6.dp)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(
                        stringResource(R.string.cockpit_preset_pushed, presetPushNotice!!),
                        style = DashDogTheme.typography.t5MicroLabel,
                        color = palette.shiftEmerald,
                    )
                }
            }

            val localPresetMatch = preset
            val localGridPage = page
            if (localPresetMatch != null && localGridPage != null) {
                val pInner = localPresetMatch
                val pgInner = localGridPage
                val builtInPresetId = viewModel.isBuiltInPreset(pInner.id)
                val sm = sessionMeta
                val tg = trackGeometry
                val fb = flagsBits
                val rm = reducedMotion
                // Momentary buttons send "press" here and "release" on release; every other mode
                // sends a single "pulse" carrying pulseMs.
                val onButtonPress = remember(viewModel) {
                    { spec: ButtonSpec ->
                        viewModel.sendButtonCommand(
                            spec.actionId,
                            if (spec.mode == "momentary") "press" else "pulse",
                            spec.pulseMs,
                        )
                    }
                }
                val onButtonRelease = remember(viewModel) {
                    { spec: ButtonSpec ->
                        if (spec.mode == "momentary") {
                            // Non-momentary buttons send nothing on release, because their pulse
                            // was already sent on press.
                            viewModel.sendButtonCommand(spec.actionId, "release", spec.pulseMs)
                        }
                    }
                }
                // Transform-only layer for OLED burn-in drift: snapshot and smoothing are updated
                // from the frame loop above.
                val cockpitDriftModifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .graphicsLayer {
                            // These are read inside the layer block, so drift moves the grid as a
                            // transform without re-laying out the cockpit.
                            translationX = frame.driftOffsetXPx
                            translationY = frame.driftOffsetYPx
                        }
                CockpitGridSurface(
                    pInner,
                    pgInner,
                    builtInPresetId,
                    frame,
                    sm,
                    tg,
                    fb,
                    rm,
                    onButtonPress,
                    onButtonRelease,
                    cockpitDriftModifier,
                )
            }
        }

        // Placed after the Column inside the Box, so the dialog is composed above the cockpit
        // content.
        if (showCloseBridgeConfirm) {
            AlertDialog(
                onDismissRequest = { showCloseBridgeConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showCloseBridgeConfirm = false
                            viewModel.shutdownRemotePcBridge()
                        },
                    ) { Text(stringResource(R.string.cockpit_close_dialog_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = { showCloseBridgeConfirm = false }) {
                        Text(stringResource(R.string.cockpit_close_dialog_dismiss))
                    }
                },
                title = { Text(stringResource(R.string.cockpit_close_dialog_title)) },
                text = { Text(stringResource(R.string.cockpit_close_dialog_body)) },
                containerColor = palette.carbonChassis,
                titleContentColor = palette.iceWhite,
                textContentColor = palette.steelMuted,
            )
        }
    }
}
