package com.evberix.dashdog.ui.cockpit

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.parseHexColorOrDefault
import com.evberix.dashdog.protocol.ButtonSpec
import com.evberix.dashdog.protocol.ParsedWidgetConfig
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.TrackGeometryMessage
import com.evberix.dashdog.protocol.WidgetSpec

// Renders one cockpit widget by choosing its canvas from the parsed widget configuration.
@Composable
private fun RenderWidget(
    widget: WidgetSpec,
    parsed: ParsedWidgetConfig,
    isBuiltInPreset: Boolean,
    frameState: CockpitFrameState,
    sessionMeta: SessionMetaMessage,
    trackGeometry: TrackGeometryMessage,
    flagsMask: Int,
    reducedMotion: Boolean,
    onButtonPress: (ButtonSpec) -> Unit,
    onButtonRelease: (ButtonSpec) -> Unit,
) {
    // The palette is read here only to supply the fallback colour for a bar meter's accent.
    val palette = DashDogTheme.palette
    // Only built-in presets go through localizeWidgetLabel, keyed by widget id with the stored
    // label passed along. Labels from other layouts are shown exactly as stored.
    val localizedLabel = if (isBuiltInPreset) localizeWidgetLabel(widget.id, widget.label) else widget.label
    // The gear shift bar and button box take no label or binding, and only the shift bar receives
    // reducedMotion. A bar meter's accent stays null when the style or its accentColor is absent.
    // Emerald is used only when a colour string is present but does not parse.
    when (parsed) {
        is ParsedWidgetConfig.AnalogGauge -> AnalogGaugeCanvas(
            label = localizedLabel,
            binding = widget.binding,
            config = parsed.config,
            frameState = frameState,
            sessionMeta = sessionMeta,
        )

        is ParsedWidgetConfig.NumericReadout -> NumericReadoutCanvas(
            label = localizedLabel,
            binding = widget.binding,
            config = parsed.config,
            frameState = frameState,
        )

        is ParsedWidgetConfig.BarMeter -> BarMeterCanvas(
            label = localizedLabel,
            binding = widget.binding,
            config = parsed.config,
            accentColor = widget.style?.accentColor?.let { parseHexColorOrDefault(it, palette.shiftEmerald) },
            frameState = frameState,
            sessionMeta = sessionMeta,
        )

        is ParsedWidgetConfig.GearShiftBar -> ShiftLightBarCanvas(
            config = parsed.config,
            frameState = frameState,
            reducedMotion = reducedMotion,
        )

        is ParsedWidgetConfig.TrackMap -> TrackMapCanvas(
            title = localizedLabel,
            emptyLabel = stringResource(R.string.label_waiting_track),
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
            distanceLabel = stringResource(R.string.label_dist),
            etaLabel = stringResource(R.string.label_eta),
            idleCaption = stringResource(R.string.label_no_route),
        )

        is ParsedWidgetConfig.ButtonBox -> ButtonBoxGrid(
            config = parsed.config,
            editMode = isBuiltInPreset,
            flagsMask = flagsMask,
            onButtonPress = onButtonPress,
            onButtonRelease = onButtonRelease,
        )
    }
}
