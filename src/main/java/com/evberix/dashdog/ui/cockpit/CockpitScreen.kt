/*
 * Draws the cockpit dashboard: a status bar across the top, an optional notice about a pushed
 * preset, and the active preset page laid out as a grid of widgets. The main CockpitScreen
 * collects the view model's flows as Compose state and picks the active preset and page. It runs
 * one frame loop that fills a shared CockpitFrameState with the latest telemetry, the smoothing
 * step and the burn-in drift offsets. That frame state passes through CockpitGridSurface and
 * RenderWidget to each widget. Button-box presses and releases go back to the view model as button
 * commands, and closing the bridge needs a confirmation dialog first. A second CockpitScreen
 * overload builds only the status bar, and a preview draws a sample preset with fixed values.
 */
package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.CockpitIcons
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTactileIconButton
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.GtooniumFontFamily
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.TactileCockpitSwitch
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.designsystem.parseHexColorOrDefault
import com.evberix.dashdog.protocol.ButtonBoxConfig
import com.evberix.dashdog.protocol.ButtonSpec
import com.evberix.dashdog.protocol.DashboardPage
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.protocol.DashboardPresetParser
import com.evberix.dashdog.protocol.GridSpec
import com.evberix.dashdog.protocol.ParsedWidgetConfig
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.ThemeSpec
import com.evberix.dashdog.protocol.TrackGeometryMessage
import com.evberix.dashdog.protocol.WidgetSpec
import com.evberix.dashdog.telemetry.SessionStatsSnapshot
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.DashDogViewModel
import com.evberix.dashdog.viewmodel.TelemetrySourceMode
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The full cockpit entry point. Each collectAsState value below recomposes this function when its
 * flow emits. Per-frame telemetry does not cause recomposition: the frame loop copies it into the
 * remembered frame state.
 */
@Composable
fun CockpitScreen(
    viewModel: DashDogViewModel,
    onOpenConnect: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Read from the theme at composition, so every colour below follows the palette in effect,
    // including night mode.
    val palette = DashDogTheme.palette
    val presets by viewModel.presets.collectAsState()
    val activePresetIdx by viewModel.activePresetIndex.collectAsState()
    val activePageIdx by viewModel.activePageIndex.collectAsState()
    val mode by viewModel.sourceMode.collectAsState()
    val transportState by viewModel.transportState.collectAsState()
    val reducedMotion by viewModel.reducedMotion.collectAsState()
    // Local UI flag held across recompositions. It is set by the status bar's close-bridge button
    // and cleared by every dialog action.
    var showCloseBridgeConfirm by remember { mutableStateOf(false) }
    val oledDrift by viewModel.oledBurnInDrift.collectAsState()
    val sessionMeta by viewModel.sessionMeta.collectAsState()
    val sessionStats by viewModel.sessionStats.collectAsState()
    val trackGeometry by viewModel.trackGeometry.collectAsState()
    val flagsBits by viewModel.flagsFlow.collectAsState()
    val unitsImperial by viewModel.useImperialUnits.collectAsState()
    // A null notice hides the notice row. A non-null value is formatted into the
    // cockpit_preset_pushed string.
    val presetPushNotice by viewModel.presetPushNotice.collectAsState()

    // Per-frame scratch state, updated from the frame loop below.
    val frame = remember { CockpitFrameState() }
    // Assigned on every recomposition, so when useImperialUnits changes, the frame state handed to
    // the widgets carries the new choice without any separate sync step.
    frame.useImperialUnits = unitsImperial

    val density = LocalDensity.current
    // graphicsLayer translations are in pixels, so the 2 dp drift amplitude is converted once
    // here. For example, at a density of 2.75 it becomes 5.5 px.
    val driftMaxPx = with(density) { 2.dp.toPx() }
    // Single frame clock for the cockpit: it copies the telemetry snapshot, advances
    // the panel-smoothing filters, and computes the burn-in drift every frame.
    LaunchedEffect(oledDrift) {
        // Zero means no frame has been seen yet in this run of the loop.
        var lastSmoothNs = 0L
        // Runs until the effect is cancelled, either when the screen leaves composition or when
        // oledDrift changes. withFrameNanos suspends, so there is exactly one iteration per
        // display frame.
        while (true) {
            // dtSec is the seconds since the previous frame, clamped to 0.001..0.05. A 16.7 ms gap
            // gives 0.0167. A 300 ms stall, such as after the app was paused, is cut to 0.05, so
            // the smoothing filters take a bounded step instead of jumping.
            withFrameNanos { t ->
                val dtSec = if (lastSmoothNs == 0L) {
                    // The first frame has no previous timestamp, so it assumes roughly one 60 Hz
                    // frame.
                    0.016f
                } else {
                    ((t - lastSmoothNs) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
                }
                // Stored before the rest of the frame work, so the next iteration measures from
                // this frame's start.
                lastSmoothNs = t
                // Published so widgets that animate on time can read this frame's timestamp from
                // the shared frame state.
                frame.frameNanos = t
                // Fills frame.snapshot from the telemetry store before stepSmoothing runs in the
                // same frame, so the step uses this frame's snapshot and not the previous one.
                viewModel.telemetryStore.readLatestInto(frame.snapshot)
                // Advances the smoothed values by the clamped dtSec computed above.
                frame.stepSmoothing(dtSec)
                // With drift off, both offsets are forced to zero on every frame, so the grid
                // returns to its resting place as soon as the new loop runs.
                if (oledDrift) {
                    // Frame time in seconds as a Double, used as the phase of the drift curves.
                    val tt = t / 1e9
                    // X follows a sine and Y a cosine, at different rates, both scaled by
                    // driftMaxPx. Each offset therefore stays within plus or minus driftMaxPx and
                    // moves smoothly from frame to frame. At t = 0, X is 0 and Y is +driftMaxPx.
                    frame.driftOffsetXPx = (sin(tt * 0.05235987755982988) * driftMaxPx).toFloat()
                    frame.driftOffsetYPx = (cos(tt * 0.06981317007977318) * driftMaxPx).toFloat()
                } else {
                    // Zeroing both axes leaves the translation set by graphicsLayer at exactly
                    // zero.
                    frame.driftOffsetXPx = 0f
                    frame.driftOffsetYPx = 0f
                }
                // Signals draw-phase readers that a new frame is ready.
                frame.drawTick.longValue = t
            }
        }
    }

    // getOrElse returns null for an index that is out of range, including any index into an empty
    // preset list. The grid is then skipped instead of throwing.
    val preset = presets.getOrElse(activePresetIdx) { null }
    // The page index is clamped to 0..size-1 before lookup: with 3 pages, index 5 becomes 2. With
    // no pages the range is 0..0, and getOrElse then returns null.
    val page = preset?.let { pres ->
        pres.pages.getOrElse(activePageIdx.coerceIn(0, (pres.pages.size - 1).coerceAtLeast(0))) { null }
    }

    // The root Box fills the screen with oledBlack. The confirmation dialog is a sibling of the
    // Column, so it is not affected by the Column's padding.
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.oledBlack),
    ) {
        // Padding comes from the union of the system bars and the display cutout, so the status
        // bar and the grid stay clear of both. Without it, the bar could sit under a notch.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each callback is remembered with viewModel as its key, so CockpitStatusBar gets the
            // same lambda instances on every recomposition instead of new ones.
            val onResetSessionStats = remember(viewModel) { { viewModel.resetSessionStats() } }
            val onSelectPresetIndex = remember(viewModel) { { i: Int -> viewModel.selectPresetIndex(i) } }
            val onTogglePage = remember(viewModel) { { viewModel.togglePage() } }
            val onCycleDemoProfile = remember(viewModel) { { viewModel.cycleDemoProfile() } }
            // The arguments are positional and must follow CockpitStatusBar's parameter order. The
            // inline lambda fills the onRequestClosePcBridge slot, so the close button here only
            // opens the confirmation dialog.
            CockpitStatusBar(
                mode,
                transportState,
                presets,
                activePresetIdx,
                preset,
                activePageIdx,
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
            // A fixed 4 dp gap between the status bar and whatever comes next: the notice or the
            // grid.
            Spacer(Modifier.height(4.dp))
            // presetPushNotice is a delegated local. Kotlin cannot smart cast it after this null
            // check, so the !! below is needed to pass it as a non-null value.
            if (presetPushNotice != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp)
                        .cockpitModuleChrome(palette.panelSurface, 6.dp)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    // The notice text is the string resource with the pushed preset's name
                    // inserted, drawn in emerald micro-label style.
                    Text(
                        stringResource(R.string.cockpit_preset_pushed, presetPushNotice!!),
                        style = DashDogTheme.typography.t5MicroLabel,
                        color = palette.shiftEmerald,
                    )
                }
            }

            // The grid is drawn only when both a preset and a page resolved. Otherwise the screen
            // shows just the status bar and any notice.
            if (preset != null && page != null) {
                // For built-in presets, RenderWidget and ButtonBoxGrid swap configured labels for
                // localised strings.
                val isBuiltInPreset = viewModel.isBuiltInPreset(preset.id)
                // A momentary button sends "press" when it goes down and "release" when it comes
                // up. Any other mode sends a single "pulse". spec.pulseMs is passed in both cases.
                val onButtonPress = remember(viewModel) {
                    { spec: ButtonSpec ->
                        viewModel.sendButtonCommand(
                            spec.actionId,
                            if (spec.mode == "momentary") "press" else "pulse",
                            spec.pulseMs,
                        )
                    }
                }
                // Only momentary buttons send anything on release. For any other mode the press
                // already sent one pulse, so letting go sends nothing.
                val onButtonRelease = remember(viewModel) {
                    { spec: ButtonSpec ->
                        if (spec.mode == "momentary") {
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
                            // The offsets are plain fields: reading drawTick re-runs this block each frame.
                            frame.drawTick.longValue
                            // The translation is set in the draw layer, so this line reads the
                            // value from the frame loop's latest run.
                            translationX = frame.driftOffsetXPx
                            translationY = frame.driftOffsetYPx
                        }
                // The drift modifier carries weight(1f), so the grid takes all height left in the
                // Column after the status bar and the notice.
                CockpitGridSurface(
                    preset,
                    page,
                    isBuiltInPreset,
                    frame,
                    sessionMeta,
                    trackGeometry,
                    flagsBits,
                    reducedMotion,
                    onButtonPress,
                    onButtonRelease,
                    cockpitDriftModifier,
                )
            }
        }

        // Confirming clears the flag first and then asks the view model to shut down the remote PC
        // bridge. Dismissing by button or by tapping outside only clears the flag.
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

// Lays the page's widgets on the preset's grid: the safe padding surrounds it and gapPx separates
// neighbouring cells. Each widget fills its cell span and draws through RenderWidget.
@Composable
private fun CockpitGridSurface(
    preset: DashboardPreset,
    page: DashboardPage,
    isBuiltInPreset: Boolean,
    frameState: CockpitFrameState,
    sessionMeta: SessionMetaMessage,
    trackGeometry: TrackGeometryMessage?,
    flagsMask: Int,
    reducedMotion: Boolean,
    onButtonPress: (ButtonSpec) -> Unit,
    onButtonRelease: (ButtonSpec) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All grid measures are in pixels in the preset and are converted to dp with the current
    // density.
    val grid = preset.grid
    val density = LocalDensity.current
    // For example, a gapPx of 6 at density 3 becomes a 2 dp gap.
    val gap = with(density) { grid.gapPx.toDp() }
    // The safe padding is applied before BoxWithConstraints measures, so maxWidth and maxHeight
    // describe the inner area the cells divide.
    BoxWithConstraints(modifier.padding(with(density) { grid.safePaddingPx.toDp() })) {
        // One trailing gap is added so the last column and row end flush with the padded edge.
        val cellW = (maxWidth + gap) / grid.cols
        // Example: for a maxWidth of 600 dp, a 2 dp gap and 24 columns, cellW = 602 / 24 ≈ 25.08
        // dp. A widget at x = 0 with w = 24 is then 24 × 25.08 − 2 = 600 dp wide and ends flush
        // with the padded edge. Rows follow the same rule with maxHeight.
        val cellH = (maxHeight + gap) / grid.rows
        // Widgets are placed in list order. Where cells overlap, a later widget draws on top of an
        // earlier one, because later Box children draw last.
        page.widgets.forEach { widget ->
            val parsed = remember(widget) { DashboardPresetParser.parseWidgetConfig(widget) }
            // The offset is the cell origin, and the size is the span minus one gap, which leaves
            // exactly one gap between neighbours. With cellW 25.08 dp, a widget at x = 9 with w =
            // 6 starts at 225.7 dp and is 148.5 dp wide.
            Box(
                Modifier
                    .offset(cellW * widget.x, cellH * widget.y)
                    .size(cellW * widget.w - gap, cellH * widget.h - gap),
            ) {
                RenderWidget(
                    widget,
                    parsed,
                    isBuiltInPreset,
                    frameState,
                    sessionMeta,
                    trackGeometry,
                    flagsMask,
                    reducedMotion,
                    onButtonPress,
                    onButtonRelease,
                )
            }
        }
    }
}

// Small helpers that read and write Compose state values used by the cockpit screen.

private fun readPresets(presets: State<List<DashboardPreset>>) = presets.value
/**
 * Each helper returns the state's current value. Reading .value inside a composition subscribes
 * that composition to later changes of the state.
 */
private fun readActivePresetIdx(activePresetIdx: State<Int>) = activePresetIdx.value
private fun readActivePageIdx(activePageIdx: State<Int>) = activePageIdx.value
private fun readSourceMode(sourceMode: State<TelemetrySourceMode>) = sourceMode.value
private fun readTransportState(transportState: State<TransportState>) = transportState.value
private fun readReducedMotion(reducedMotion: State<Boolean>) = reducedMotion.value
private fun readShowCloseBridgeConfirm(showCloseBridgeConfirm: MutableState<Boolean>) = showCloseBridgeConfirm.value
/**
 * Writing the value marks the state as changed, so any composition that read it is recomposed.
 */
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

/**
 * A dialog showing the session's car and track names and the peak speed in the chosen units. The
 * Close button and a dismiss gesture both call onDismiss.
 */
@Composable
private fun SessionDataDialog(
    meta: SessionMetaMessage,
    stats: SessionStatsSnapshot,
    useImperialUnits: Boolean,
    onDismiss: () -> Unit,
) {
    // The body sits in a vertically scrolling column, so all lines stay reachable on short
    // landscape screens.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Session / game data", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Fixed English text, not a string resource, so it is not localised.
                Text("Presets and on-screen units apply now. Most fields populate from AC OutGauge UDP when present.")
                Text(
                    text = "Current session (use for fuel, strategy, or post-session feedback):",
                )
                // When no session signal exists, one placeholder replaces both name lines;
                // otherwise each blank or whitespace-only name shows a dash on its own.
                if (meta.vehicleName.isNotBlank() || meta.trackName.isNotBlank()) {
                    // Example: vehicleName "GT3 Preview" with a blank trackName gives "Car: GT3
                    // Preview" and "Track: —".
                    Text("Car: ${meta.vehicleName.ifBlank { "—" }}")
                    Text("Track: ${meta.trackName.ifBlank { "—" }}")
                } else {
                    Text(
                        "No OutGauge names yet — once Assetto Corsa sends UDP telemetry to this device, car/track/layout will show here.",
                    )
                }
                // Stats appear only once a nonzero peak speed has been recorded, so a fresh session
                // hides this block entirely.
                if (stats.sessionMaxSpeedKmh > 0f) {
                    Text(
                        "A small synthetic lap counter and peaks run when live data is present.",
                    )
                    // The peak is stored in km/h and converted only for display by the helper
                    // below.
                    Text("Max speed (session peak): ${formatSpeedMainClusterSession(stats.sessionMaxSpeedKmh, useImperialUnits)}")
                }
            }
        },
    )
}

/**
 * Converts with 0.621371 and rounds to the nearest whole number. 248 km/h gives 248 × 0.621371 ≈
 * 154.1, shown as "154 mph". In metric it shows "248 km/h".
 */
private fun formatSpeedMainClusterSession(kmh: Float, imperial: Boolean): String =
    if (imperial) "${(kmh * 0.621371f).roundToInt()} mph" else "${kmh.roundToInt()} km/h"

/**
 * An overload that draws only the status bar on a carbonChassis background. Unlike the main
 * screen, it hands the close-bridge request to the caller through onRequestClosePcBridge instead
 * of showing its own dialog.
 */
@Suppress("AssignedValueIsNeverRead")
@Composable
fun CockpitScreen(
    viewModel: DashDogViewModel,
    showBackHint: Boolean,
    showTelemetryBanner: Boolean,
    onDismissTelemetryBanner: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenConnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onRequestClosePcBridge: () -> Unit,
) {
    // The flows are read once per recomposition. Each emission recomposes the whole screen.
    val presets = viewModel.presets.collectAsState().value
    // The preset and page indexes come from the same view-model flows the main screen uses.
    val activePresetIdx = viewModel.activePresetIndex.collectAsState().value
    // getOrNull gives null for an out-of-range index. The status bar then shows "Preset" and hides
    // the page button.
    val preset = presets.getOrNull(activePresetIdx)
    val activePageIdx = viewModel.activePageIndex.collectAsState().value
    val palette = DashDogTheme.palette

    // Items are spaced 2 dp apart vertically, and the column fills the screen with 8 dp horizontal
    // and 6 dp vertical padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.carbonChassis)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // sourceMode, transportState and sessionStats are collected inline, each within this
        // composition, using named arguments.
        CockpitStatusBar(
            sourceMode = viewModel.sourceMode.collectAsState().value,
            transportState = viewModel.transportState.collectAsState().value,
            presets = presets,
            activePresetIdx = activePresetIdx,
            preset = preset,
            activePageIdx = activePageIdx,
            sessionStats = viewModel.sessionStats.collectAsState().value,
            onResetSessionStats = { viewModel.resetSessionStats() },
            onSelectPresetIndex = { viewModel.selectPresetIndex(it) },
            onTogglePage = { viewModel.togglePage() },
            onCycleDemo = { viewModel.cycleDemoProfile() },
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
    // Whether the preset dropdown is open. It is local to the bar and resets if the bar leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }

    // Used only as the content description of the link icon. Idle and both demo modes always read
    // as disconnected, and the three link modes map the transport state.
    val telemetryText =
        when (sourceMode) {
            TelemetrySourceMode.DEMO_TRUCK -> stringResource(R.string.status_disconnected)
            TelemetrySourceMode.DEMO_GT3 -> stringResource(R.string.status_disconnected)
            TelemetrySourceMode.USB_ADB,
            TelemetrySourceMode.BLUETOOTH,
            TelemetrySourceMode.LAN,
            -> {
                // An exhaustive when over the transport states. Disconnected is matched without
                // "is", so it is a single object, while the other states are matched by type.
                when (transportState) {
                    is TransportState.Connected -> stringResource(R.string.action_connect)
                    is TransportState.Connecting, is TransportState.Reconnecting -> stringResource(R.string.status_connecting)
                    is TransportState.Error -> stringResource(R.string.status_disconnected)
                    TransportState.Disconnected -> stringResource(R.string.status_disconnected)
                }
            }
            TelemetrySourceMode.IDLE -> stringResource(R.string.status_disconnected)
        }

    // Link modes are coloured by transport state: emerald when connected, amber while connecting
    // or reconnecting, crimson on error, and muted when disconnected. Idle uses the muted colour
    // at 65% alpha, and the demo modes use plain muted.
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
            TelemetrySourceMode.IDLE -> palette.steelMuted.copy(alpha = 0.65f)
            TelemetrySourceMode.DEMO_TRUCK, TelemetrySourceMode.DEMO_GT3 -> palette.steelMuted
        }

    // USB and Bluetooth get their own icons. LAN and every other mode, including idle and demo,
    // fall to the Wi-Fi icon.
    val telemetryIcon =
        when (sourceMode) {
            TelemetrySourceMode.USB_ADB -> CockpitIcons.usbCable
            TelemetrySourceMode.BLUETOOTH -> CockpitIcons.bluetoothLink
            TelemetrySourceMode.LAN,
            -> CockpitIcons.wifiLink
            else -> CockpitIcons.wifiLink
        }

    // A fixed 40 dp bar. SpaceBetween pushes the left group (link, preset, page, stats) and the
    // right group of actions to opposite ends.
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
            // Tapping the link icon opens the connect screen, and its tint shows the link colour
            // chosen above.
            DashDogTactileIconButton(
                imageVector = telemetryIcon,
                contentDescription = telemetryText,
                onClick = onOpenConnect,
                compact = true,
                iconTint = telemetryTextColor,
            )

            // This Box anchors the dropdown to the preset button, so the menu opens at the
            // button's position.
            Box(contentAlignment = Alignment.TopStart) {
                // The label is the resolved preset name with a down-arrow, and tapping it only
                // opens the menu.
                DashDogTactileButton(
                    text = resolvePresetDisplayName(preset) + " ▾",
                    onClick = { expanded = true },
                    variant = TactileButtonVariant.SurfaceSteel,
                    compact = true,
                    textColorOverride = palette.telemetryAmber,
                )
                // One item is listed per preset, in list order, and each item's index is the index
                // sent back on selection.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier
                        .background(palette.carbonChassis)
                        .border(1.dp, palette.hairlineDivider, RoundedCornerShape(8.dp)),
                ) {
                    // isSelected compares each item's list index with the active index, so only
                    // one item can carry the marker.
                    presets.forEachIndexed { idx, p ->
                        val isSelected = idx == activePresetIdx
                        val displayName = resolvePresetDisplayName(p)
                        // Choosing an item closes the menu and then passes its index up. Picking
                        // the preset that is already active still calls onSelectPresetIndex.
                        DropdownMenuItem(
                            text = {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                ) {
                                    // The selected item gets "▸" and the others a space. The
                                    // monospace font keeps both the same width, so the names stay
                                    // aligned.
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

			// The page button appears only for presets with more than one page.
			if (preset != null && preset.pages.size > 1) {
            // The id is null when activePageIdx is out of range. Every contains check then fails,
            // and the label falls through to the page-count rules.
            val pageId = preset.pages.getOrNull(activePageIdx)?.id
            // The first match in id order wins. For example, a page id "switch_panel" at index 1
            // of 3 gives the button-box label with "(2/3)". With exactly two pages and no matching
            // id, index 0 shows the button-box label and index 1 shows the cluster label, with no
            // counter. Otherwise the cluster label gets "(n/total)".
            val modeLabel =
                when {
                    pageId?.contains("gps_map") == true -> stringResource(R.string.page_gps_map) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId?.contains("switch") == true -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId?.contains("button") == true -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId?.contains("control") == true -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    pageId == "pit_tires" -> stringResource(R.string.page_button_box) + " (${activePageIdx + 1}/${preset.pages.size})"
                    preset.pages.size == 2 -> if (activePageIdx == 0) stringResource(R.string.page_button_box) else stringResource(R.string.page_cluster)
                    else -> stringResource(R.string.page_cluster) + " (${activePageIdx + 1}/${preset.pages.size})"
                }
            // Tapping passes through onTogglePage to the view model, which chooses the next page.
            // The label updates when the page index emits.
            DashDogTactileButton(
                text = modeLabel,
                onClick = onTogglePage,
                variant = TactileButtonVariant.SurfaceSteel,
                compact = true,
                textColorOverride = palette.shiftEmerald,
            )
            }

            // The stats button appears once the peak speed reaches 5 km/h or the distance reaches
            // 0.1 km, and tapping it resets both. At 3 km/h and 0.05 km it stays hidden.
            if (sessionStats.sessionMaxSpeedKmh >= 5f || sessionStats.sessionDistanceKm >= 0.1f) {
                // The peak speed is rounded to an integer, while the distance is passed as a Float
                // for the format string to render.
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

        // The right-hand action group is spaced 5 dp apart, like the left group.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The close-bridge button exists only while the transport reports Connected. Its
            // handler decides what happens next, and on the main screen that is the confirmation
            // dialog.
            if (transportState is TransportState.Connected) {
                DashDogTactileButton(
                    text = stringResource(R.string.btn_close_pc_bridge),
                    onClick = onRequestClosePcBridge,
                    variant = TactileButtonVariant.DangerCrimson,
                    compact = true,
                )
            }
            // The demo toggle is offered only when no live link mode is selected, that is, in idle
            // or one of the demo modes.
            if (sourceMode == TelemetrySourceMode.IDLE ||
                sourceMode == TelemetrySourceMode.DEMO_TRUCK ||
                sourceMode == TelemetrySourceMode.DEMO_GT3
            ) {
                // In a demo mode the button shows the "on" label in amber. In idle it shows "off"
                // in muted. Each tap calls onCycleDemo.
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
            // Edit, Connect and Settings are always shown, whatever the mode or transport state.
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

/**
 * A null preset gives "Preset". A name starting with "DEMO ·" (prefix matched ignoring case) keeps
 * only the text after it, trimmed. Any other name is cut at " (". "Default Truck" maps to the
 * localised default name, and anything else is uppercased. Examples: "GT Race Dash (v2)" gives "GT
 * RACE DASH", and "DEMO · GT3" gives "GT3".
 */
@Composable
private fun resolvePresetDisplayName(p: DashboardPreset?): String {
    if (p == null) return "Preset"
    val baseName =
        when {
            p.name.startsWith("DEMO ·", ignoreCase = true) ->
                p.name.substringAfter("DEMO ·").trim()
            else -> p.name.substringBefore(" (").trim()
        }
    return if (baseName.equals("Default Truck", ignoreCase = true)) {
        stringResource(R.string.preset_default)
    } else {
        baseName.uppercase()
    }
}

// Renders one cockpit widget by choosing its canvas from the parsed widget configuration.
@Composable
private fun RenderWidget(
    widget: WidgetSpec,
    parsed: ParsedWidgetConfig,
    isBuiltInPreset: Boolean,
    frameState: CockpitFrameState,
    sessionMeta: SessionMetaMessage,
    trackGeometry: TrackGeometryMessage?,
    flagsMask: Int,
    reducedMotion: Boolean,
    onButtonPress: (ButtonSpec) -> Unit,
    onButtonRelease: (ButtonSpec) -> Unit,
) {
    val palette = DashDogTheme.palette
    // Only built-in presets have their labels localised by widget id. User presets always show the
    // label as configured.
    val localizedLabel = if (isBuiltInPreset) localizeWidgetLabel(widget.id, widget.label) else widget.label
    // The when is exhaustive over the parsed config types, and each type goes to its own canvas. A
    // missing binding becomes an empty string. A bar meter's accent is the style's hex colour,
    // falling back to emerald if it does not parse, or null when no style colour is set. The shift
    // bar takes no label.
    when (parsed) {
        is ParsedWidgetConfig.AnalogGauge -> AnalogGaugeCanvas(
            label = localizedLabel,
            binding = widget.binding.orEmpty(),
            config = parsed.config,
            frameState = frameState,
            sessionMeta = sessionMeta,
        )

        is ParsedWidgetConfig.NumericReadout -> NumericReadoutCanvas(
            label = localizedLabel,
            binding = widget.binding.orEmpty(),
            config = parsed.config,
            frameState = frameState,
        )

        is ParsedWidgetConfig.BarMeter -> BarMeterCanvas(
            label = localizedLabel,
            binding = widget.binding.orEmpty(),
            config = parsed.config,
            accentOverride = widget.style?.accentColor?.let { parseHexColorOrDefault(it, palette.shiftEmerald) },
            frameState = frameState,
            sessionMeta = sessionMeta,
        )

        is ParsedWidgetConfig.GearShiftBar -> ShiftLightBarCanvas(
            config = parsed.config,
            frameState = frameState,
            reducedMotion = reducedMotion,
        )

        is ParsedWidgetConfig.TrackMap -> TrackMapCanvas(
            label = localizedLabel,
            waitingText = stringResource(R.string.label_waiting_track),
            trackGeometry = trackGeometry,
            config = parsed.config,
            frameState = frameState,
            sessionMeta = sessionMeta,
        )

        is ParsedWidgetConfig.TruckJobNav -> TruckJobNavPanel(
            sessionMeta = sessionMeta,
            config = parsed.config,
            frameState = frameState,
            limitLabel = stringResource(R.string.label_limit),
            cruiseLabel = stringResource(R.string.label_cruise),
            retarderLabel = stringResource(R.string.label_retarder),
            distLabel = stringResource(R.string.label_dist),
            etaLabel = stringResource(R.string.label_eta),
            noRouteLabel = stringResource(R.string.label_no_route),
        )

        is ParsedWidgetConfig.ButtonBox -> ButtonBoxGrid(
            config = parsed.config,
            isBuiltInPreset = isBuiltInPreset,
            flagsMask = flagsMask,
            onPress = onButtonPress,
            onRelease = onButtonRelease,
        )
    }
}

// ButtonBoxGrid lays the cockpit buttons out in rows and columns and draws a
// tactile switch for each slot, leaving an empty spacer where no button is configured.
@Composable
private fun ButtonBoxGrid(
    config: ButtonBoxConfig,
    isBuiltInPreset: Boolean,
    flagsMask: Int,
    onPress: (ButtonSpec) -> Unit,
    onRelease: (ButtonSpec) -> Unit,
) {
    val palette = DashDogTheme.palette
    // The on and off state labels are resolved once per grid and shared by every switch.
    val onStateLabel = stringResource(R.string.switch_state_on)
    val offStateLabel = stringResource(R.string.switch_state_off)
    // Columns and rows are at least 1, so the loops always run and the index math works. A config
    // with 0 columns is laid out as 1.
    val columns = config.columns.coerceAtLeast(1)
    val rows = config.rows.coerceAtLeast(1)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .cockpitModuleChrome(palette.carbonChassis)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Slots are filled row by row at index row × columns + col. With 3 columns, row 1, col 2
        // reads button 5. Buttons past rows × columns are never shown.
        for (row in 0 until rows) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until columns) {
                    // getOrNull gives null when the list is shorter than the slot count, and such
                    // a slot gets a spacer instead of a switch.
                    val spec = config.buttons.getOrNull(row * columns + col)
                    if (spec != null) {
                        // Checked state comes from the game's flag mask through the button's flag
                        // binding, not from local toggling, so a switch shows latched only while
                        // the matching flag is set.
                        val latched = CockpitFrameState.isFlagActive(flagsMask, spec.activeFlagBinding)
                        // A colour that does not parse falls back to emerald.
                        val accent = parseHexColorOrDefault(spec.color, palette.shiftEmerald)
                        val label = if (isBuiltInPreset) {
                            localizeButtonLabel(spec.id, spec.label)
                        } else {
                            spec.label
                        }
                        // In night mode every switch uses amber, whatever its configured colour.
                        // Each switch forwards its own spec to the press and release handlers.
                        TactileCockpitSwitch(
                            label = label,
                            icon = CockpitIcons.forButtonIcon(spec.icon),
                            checked = latched,
                            accentColor = if (palette.isNightMode) {
                                palette.telemetryAmber
                            } else {
                                accent
                            },
                            onStateLabel = onStateLabel,
                            offStateLabel = offStateLabel,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            onPress = { onPress(spec) },
                            onRelease = { onRelease(spec) },
                        )
                    } else {
                        // An empty slot takes the same weight as a switch, so the columns stay
                        // aligned in rows that are not full.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Localises widget labels by id. Known widget ids map to localised string
 * resources; any other id returns [fallback].
 */
@Composable
private fun localizeWidgetLabel(widgetId: String, fallback: String): String = when (widgetId) {
    "race_pos" -> stringResource(R.string.label_pos)
    "lap_counter" -> stringResource(R.string.label_lap)
    "cur_lap" -> stringResource(R.string.label_current_lap)
    "best_lap" -> stringResource(R.string.label_best_lap)
    "delta_live" -> stringResource(R.string.label_delta)
    "speed_big", "truck_speedo", "oled_speedo" -> stringResource(R.string.label_speed)
    "gear_big", "truck_gear_bar", "oled_gear" -> stringResource(R.string.label_gear)
    "truck_tacho", "oled_tacho" -> stringResource(R.string.label_rpm)
    "fuel_rem", "truck_fuel_bar", "oled_fuel" -> stringResource(R.string.label_fuel)
    "boost_bar", "oled_boost" -> stringResource(R.string.label_boost)
    "oled_water" -> stringResource(R.string.label_water)
    "oled_oil" -> stringResource(R.string.label_oil)
    "oled_volts" -> stringResource(R.string.label_voltage)
    "truck_battery" -> stringResource(R.string.label_battery)
    "truck_coolant" -> stringResource(R.string.label_coolant)
    "truck_oil_press" -> stringResource(R.string.label_oil_press)
    "truck_air_bar" -> stringResource(R.string.label_air_press)
    "truck_range" -> stringResource(R.string.label_range)
    "cab_wear_side" -> stringResource(R.string.label_wear)
    "circuit_map" -> stringResource(R.string.label_track)
    "pedal_throttle" -> stringResource(R.string.label_throttle)
    "pedal_brake" -> stringResource(R.string.label_brake)
    else -> fallback
}

/**
 * Same idea as [localizeWidgetLabel] but for the cockpit button grid: known
 * button ids get localised labels, anything else returns [fallback].
 */
@Composable
private fun localizeButtonLabel(buttonId: String, fallback: String): String = when (buttonId) {
    "btn_engine", "btn_starter_gt" -> stringResource(R.string.btn_ignition)
    "btn_lights", "btn_flash" -> stringResource(R.string.btn_lights)
    "btn_wipers", "btn_wipers_gt" -> stringResource(R.string.btn_wipers)
    "btn_hazards", "btn_hazards_gt" -> stringResource(R.string.btn_hazards)
    "btn_left_blinker" -> stringResource(R.string.btn_left_ind)
    "btn_right_blinker" -> stringResource(R.string.btn_right_ind)
    "btn_pause", "btn_pause_gt" -> stringResource(R.string.btn_pause_game)
    "btn_retarder_dn" -> stringResource(R.string.btn_retarder_dn)
    "btn_retarder_up" -> stringResource(R.string.btn_retarder_up)
    "btn_abs_up" -> stringResource(R.string.btn_abs_up)
    "btn_cruise" -> stringResource(R.string.btn_cruise_set)
    "btn_highbeam" -> stringResource(R.string.btn_high_beam)
    "btn_drs" -> stringResource(R.string.btn_drs)
    "btn_map" -> stringResource(R.string.btn_world_map)
    "btn_pit" -> stringResource(R.string.btn_pit_limit)
    "btn_cam_cockpit", "btn_cam_cockpit_gt" -> stringResource(R.string.btn_cam_cockpit)
    "btn_park_brake" -> stringResource(R.string.btn_park_brake)
    "btn_tc_dn" -> stringResource(R.string.btn_tc_dn)
    "btn_tc_up" -> stringResource(R.string.btn_tc_up)
    "btn_cam_chase", "btn_cam_chase_gt" -> stringResource(R.string.btn_cam_chase)
    "btn_axle_lift" -> stringResource(R.string.btn_axle_lift)
    else -> fallback
}

/**
 * Builds a sample three-widget race preset and a frame state with fixed values. It draws the
 * status bar and the grid with no-op callbacks and no view model.
 */
@Composable
private fun CockpitScreenPreview() {
    // Basit GT Race preset
    val previewJson = remember {
        // explicitNulls = false leaves null fields out of the encoded config objects, and
        // encodeDefaults = true writes fields that keep their default values.
        Json {
            explicitNulls = false
            encodeDefaults = true
        }
    }

    // Remembered, so the preset and its encoded configs are built once and not on every
    // recomposition.
    val previewPreset = remember {
        // A 24 × 12 grid. The shift bar spans all 24 columns in rows 0–1. The speedo takes columns
        // 0–8, the gear readout 9–14 and the tacho 15–23, each over rows 2–11, so the page fills
        // the grid with no overlap.
        val grid = GridSpec(cols = 24, rows = 12, gapPx = 6, safePaddingPx = 8)
        val theme = ThemeSpec(
            backgroundColor = "#000000",
            surfaceColor = "#131820",
            primaryColor = "#F59E0B",
            accentColor = "#22C55E",
            warningColor = "#F59E0B",
            dangerColor = "#EF4444",
            textColor = "#F4F7FA",
            mutedTextColor = "#8A96A8",
        )
        // Widget configs are stored as JSON objects, so each typed config is encoded here.
        // CockpitGridSurface decodes it again through parseWidgetConfig.
        val shiftSettings = previewJson.encodeToJsonElement(
            com.evberix.dashdog.protocol.GearShiftBarConfig.serializer(),
            com.evberix.dashdog.protocol.GearShiftBarConfig(
                ledCount = 15,
                shiftStartPct = 0.72f,
                redlinePct = 0.94f,
                flashOnLimiter = true,
                showGearBox = false,
                showRpmText = true,
            ),
        ).jsonObject
        // A single page whose widget ids match entries in localizeWidgetLabel. That mapping is
        // used only when isBuiltInPreset is true, so here the configured labels are shown.
        val pages = listOf(
            DashboardPage(
                id = "main",
                title = "Cluster",
                widgets = listOf(
                    WidgetSpec(
                        id = "shift",
                        type = "gear_shift_bar",
                        x = 0,
                        y = 0,
                        w = 24,
                        h = 2,
                        label = "SHIFT",
                        binding = "core.rpm",
                        config = shiftSettings,
                    ),
                    WidgetSpec(
                        id = "oled_speedo",
                        type = "analog_gauge",
                        x = 0,
                        y = 2,
                        w = 9,
                        h = 10,
                        label = "SPEED",
                        binding = "core.speedKmh",
                        config = previewJson.encodeToJsonElement(
                            com.evberix.dashdog.protocol.AnalogGaugeConfig.serializer(),
                            com.evberix.dashdog.protocol.AnalogGaugeConfig(
                                min = 0f,
                                max = 320f,
                                unit = "KM/H",
                                majorTicks = 9,
                                minorTicks = 4,
                                startAngleDeg = 150f,
                                sweepAngleDeg = 240f,
                                warningValue = 260f,
                                redlineValue = 290f,
                                showDigitalCenter = true,
                                decimals = 0,
                            ),
                        ).jsonObject,
                    ),
                    WidgetSpec(
                        id = "oled_gear",
                        type = "numeric_readout",
                        x = 9,
                        y = 2,
                        w = 6,
                        h = 10,
                        label = "GEAR",
                        binding = "core.gear",
                        config = previewJson.encodeToJsonElement(
                            com.evberix.dashdog.protocol.NumericReadoutConfig.serializer(),
                            com.evberix.dashdog.protocol.NumericReadoutConfig(
                                format = "gear",
                                decimals = 0,
                                align = "center",
                                fontScale = 2.2f,
                            ),
                        ).jsonObject,
                    ),
                    WidgetSpec(
                        id = "oled_tacho",
                        type = "analog_gauge",
                        x = 15,
                        y = 2,
                        w = 9,
                        h = 10,
                        label = "RPM",
                        binding = "core.rpm",
                        config = previewJson.encodeToJsonElement(
                            com.evberix.dashdog.protocol.AnalogGaugeConfig.serializer(),
                            com.evberix.dashdog.protocol.AnalogGaugeConfig(
                                min = 0f,
                                max = 8000f,
                                unit = "RPM",
                                majorTicks = 9,
                                minorTicks = 4,
                                startAngleDeg = 150f,
                                sweepAngleDeg = 240f,
                                warningValue = 6500f,
                                redlineValue = 7200f,
                                showDigitalCenter = true,
                                decimals = 0,
                            ),
                        ).jsonObject,
                    ),
                ),
            ),
        )
        // schemaVersion is 1 and the list holds only the single page "main". The grid surface
        // receives pages.first(), which would throw if pages were empty.
        DashboardPreset(
            schemaVersion = 1,
            id = "gt_race_dash",
            name = "GT Race Dash",
            author = "Sample Author",
            category = "race",
            grid = grid,
            theme = theme,
            pages = pages,
        )
    }

    // CockpitFrameState simülasyonu — preview amaçlı minimal
    val frameState = remember {
        // The raw and smoothed values are set to the same numbers, so the widgets show them steady
        // with no frame loop running.
        CockpitFrameState().also { fs ->
            fs.apply { snapshot.speedKmh = 214f; smoothedSpeedKmh = 214f }
            // The 6850 rpm value lies between the tacho's warningValue of 6500 and
            // redlineValue of 7200. As a fraction of maxRpm it is 6850 / 8000 ≈ 0.86,
            // between the shift bar's 0.72 and 0.94. maxRpm matches the tacho's max of 8000.
            fs.apply { snapshot.rpm = 6850f; smoothedRpm = 6850f; snapshot.maxRpm = 8000f }
            // Gear 4 is shown by the centre readout.
            fs.apply { snapshot.gear = 4 }
        }
    }

    // Drawn under a light theme hint, while the background is still forced to oledBlack.
    DashDogTheme(isDarkHint = false) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DashDogTheme.palette.oledBlack)
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Demo GT3 with a disconnected transport shows the demo-on button and no close-bridge
            // button. A 248 km/h peak passes the 5 km/h threshold, so the stats button shows too.
            CockpitStatusBar(
                sourceMode = TelemetrySourceMode.DEMO_GT3,
                transportState = TransportState.Disconnected,
                presets = listOf(previewPreset),
                activePresetIdx = 0,
                preset = previewPreset,
                activePageIdx = 0,
                sessionStats = SessionStatsSnapshot(
                    sessionMaxSpeedKmh = 248f,
                    sessionDistanceKm = 104.32f,
                ),
                onResetSessionStats = {},
                onSelectPresetIndex = {},
                onTogglePage = {},
                onCycleDemo = {},
                onRequestClosePcBridge = {},
                onOpenEditor = {},
                onOpenConnect = {},
                onOpenSettings = {},
            )
            // The same 4 dp gap as the live screen, so the preview layout matches it.
            Spacer(Modifier.height(4.dp))
            // isBuiltInPreset is false, so the labels appear as configured, such as "SPEED". A
            // flagsMask of 0 leaves every button switch unlatched, and weight(1f) lets the grid
            // fill the remaining height.
            CockpitGridSurface(
                preset = previewPreset,
                page = previewPreset.pages.first(),
                isBuiltInPreset = false,
                frameState = frameState,
                sessionMeta = SessionMetaMessage(sim = "demo", vehicleName = "GT3 Preview"),
                trackGeometry = null,
                flagsMask = 0,
                reducedMotion = false,
                onButtonPress = {},
                onButtonRelease = {},
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }
    }
}
