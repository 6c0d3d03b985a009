package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.protocol.DashboardPage
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.protocol.GridSpec
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.ThemeSpec
import com.evberix.dashdog.protocol.WidgetSpec
import com.evberix.dashdog.telemetry.SessionStatsSnapshot
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.TelemetrySourceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@Composable
private fun CockpitScreenPreview() {
    // Basit GT Race preset
    val previewJson = remember {
        // explicitNulls = false leaves null fields out of the encoded settings. encodeDefaults =
        // true still writes fields left at their defaults, so each settings object carries every
        // non-null config field.
        Json {
            explicitNulls = false
            encodeDefaults = true
        }
    }

    // remember has no keys, so the preset is built once and then kept across recompositions of
    // this preview.
    val previewPreset = remember {
        // The widgets tile this 24x12 grid exactly. The shift bar is 24 wide on rows 0–1, and the
        // three gauges split rows 2–11 into 9 + 6 + 9 = 24 columns, with no gaps or overlap. Any
        // resize has to keep those sums.
        val grid = GridSpec(logicalWidth = 24, logicalHeight = 12, marginCols = 6, marginRows = 8)
        val theme = ThemeSpec(
            base = "#000000",
            surface = "#131820",
            accent = "#F59E0B",
            idle = "#22C55E",
            warning = "#F59E0B",
            shift = "#EF4444",
            text = "#F4F7FA",
            textMuted = "#8A96A8",
            isDark = true,
        )
        // This encoded object is reused as the shift bar's settings. jsonObject throws if the
        // element is not a JSON object, but a serialized config class encodes to one.
        val shiftSettings = previewJson.encodeToJsonElement(
            com.evberix.dashdog.protocol.GearShiftBarConfig.serializer(),
            com.evberix.dashdog.protocol.GearShiftBarConfig(
                durationMs = 15,
                safeThreshold = 0.72f,
                dangerThreshold = 0.94f,
                blinkOnShift = true,
                showShiftFlash = false,
                hudBottom = true,
            ),
        ).jsonObject
        // Both gauges start at 150° and sweep 240°, so the arc ends at 390°, which is 30°.
        val pages = listOf(
            DashboardPage(
                id = "main",
                name = "Cluster",
                widgets = listOf(
                    WidgetSpec(
                        id = "shift",
                        type = "gear_shift_bar",
                        x = 0,
                        y = 0,
                        w = 24,
                        h = 2,
                        title = "SHIFT",
                        binding = "core.rpm",
                        settings = shiftSettings,
                    ),
                    WidgetSpec(
                        id = "oled_speedo",
                        type = "analog_gauge",
                        x = 0,
                        y = 2,
                        w = 9,
                        h = 10,
                        title = "SPEED",
                        binding = "core.speedKmh",
                        settings = previewJson.encodeToJsonElement(
                            com.evberix.dashdog.protocol.AnalogGaugeConfig.serializer(),
                            com.evberix.dashdog.protocol.AnalogGaugeConfig(
                                minValue = 0f,
                                maxValue = 320f,
                                unit = "KM/H",
                                majorTicks = 9,
                                minorTicks = 4,
                                startAngleDeg = 150f,
                                sweepAngleDeg = 240f,
                                gearSafeThreshold = 260f,
                                gearDangerThreshold = 290f,
                                peakModeEnabled = true,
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
                        title = "GEAR",
                        binding = "core.gear",
                        settings = previewJson.encodeToJsonElement(
                            com.evberix.dashdog.protocol.NumericReadoutConfig.serializer(),
                            com.evberix.dashdog.protocol.NumericReadoutConfig(
                                label = "",
                                format = "gear",
                                decimals = 0,
                                align = "center",
                                valueScale = 2.2f,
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
                        title = "RPM",
                        binding = "core.rpm",
                        settings = previewJson.encodeToJsonElement(
                            com.evberix.dashdog.protocol.AnalogGaugeConfig.serializer(),
                            com.evberix.dashdog.protocol.AnalogGaugeConfig(
                                minValue = 0f,
                                maxValue = 8000f,
                                unit = "RPM",
                                majorTicks = 9,
                                minorTicks = 4,
                                startAngleDeg = 150f,
                                sweepAngleDeg = 240f,
                                gearSafeThreshold = 6500f,
                                gearDangerThreshold = 7200f,
                                peakModeEnabled = true,
                                decimals = 0,
                            ),
                        ).jsonObject,
                    ),
                ),
            ),
        )
        // formatVersion is 1 and the list holds only the single page "main". The grid surface
        // receives pages.first(), which would throw if pages were empty.
        DashboardPreset(
            formatVersion = 1,
            key = "gt_race_dash",
            title = "GT Race Dash",
            author = "Sample Author",
            category = "race",
            grid = grid,
            theme = theme,
            pages = pages,
        )
    }

    // CockpitFrameState simülasyonu — preview amaçlı minimal
    val frameState = remember {
        // Each raw snapshot value and its smoothed counterpart are set to the same number, so the
        // preview shows 214 km/h and 6850 rpm whichever of the two a widget reads.
        CockpitFrameState().also { fs ->
            fs.apply { snapshot.speedKmh = 214f; smoothedSpeedKmh = 214f }
            // The 6850 rpm value lies between the tacho's gearSafeThreshold of 6500 and
            // gearDangerThreshold of 7200. As a fraction of maxRpm it is 6850 / 8000 ≈ 0.86,
            // between the shift bar's 0.72 and 0.94. maxRpm matches the tacho's maxValue of 8000.
            fs.apply { snapshot.rpm = 6850f; smoothedRpm = 6850f; snapshot.maxRpm = 8000f }
            fs.apply { snapshot.gear = 4 }
        }
    }

    DashDogTheme(isDarkHint = false) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DashDogTheme.palette.oledBlack)
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every callback is a no-op, so taps in the preview change nothing.
            // SessionStatsSnapshot carries fixed sample figures.
            CockpitStatusBar(
                selectedSource = TelemetrySourceMode.DEMO_GT3,
                connectionState = TransportState.Disconnected,
                presets = listOf(previewPreset),
                selectedPresetIndex = 0,
                preset = previewPreset,
                selectedPageIndex = 0,
                sessionStats = SessionStatsSnapshot(
                    maxSpeedKmh = 248f,
                    avgSpeedKmh = 12.4f,
                    distanceMeters = 104_320,
                ),
                onToggleConnection = {},
                onPresetSelected = {},
                onEditClick = {},
                onSaveClick = {},
                onResetClick = {},
                onRecordLapClick = {},
                onHudLockClick = {},
                onExitClick = {},
            )
            Spacer(Modifier.height(4.dp))
            // weight(1f) is a ColumnScope modifier. It gives the grid all the height left after
            // the status bar and the 4 dp spacer.
            CockpitGridSurface(
                preset = previewPreset,
                page = previewPreset.pages.first(),
                frameState = frameState,
                sessionMeta = SessionMetaMessage(source = "demo", label = "GT3 Preview"),
                selectedWidget = null,
                selectedIndex = 0,
                dragging = false,
                onButtonClick = {},
                onButtonLongPress = {},
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }
    }
}
