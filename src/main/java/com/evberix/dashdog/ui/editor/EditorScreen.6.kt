package com.evberix.dashdog.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.protocol.AnalogGaugeConfig
import com.evberix.dashdog.protocol.BarMeterConfig
import com.evberix.dashdog.protocol.ButtonBoxConfig
import com.evberix.dashdog.protocol.ButtonSpec
import com.evberix.dashdog.protocol.DashboardPage
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.protocol.GearShiftBarConfig
import com.evberix.dashdog.protocol.GridSpec
import com.evberix.dashdog.protocol.NumericReadoutConfig
import com.evberix.dashdog.protocol.ThemeSpec
import com.evberix.dashdog.protocol.TrackMapConfig
import com.evberix.dashdog.protocol.TruckJobNavConfig
import com.evberix.dashdog.protocol.WidgetSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * encodeDefaults writes every config field into the JSON, even fields left at their default, and
 * explicitNulls = false drops null fields from it.
 */
private val editorJson = Json {
  encodeDefaults = true
  explicitNulls = false
}

// Builds a widget of the given type with its default layout and config;
// unknown types fall back to a numeric speed readout.
private fun createDefaultWidget(type: String, index: Int): WidgetSpec {
  // The millisecond suffix wraps every 100 seconds, so the index keeps ids apart when widgets are
  // made in the same millisecond. For example, 1234567890 ms at index 3 gives "bar_meter_67890_3".
  val id = "${type}_${System.currentTimeMillis() % 100000}_$index"
  // Any unknown type, and "numeric_readout" itself, goes to the else branch, which stores
  // "numeric_readout" as the type.
  return when (type) {
    "analog_gauge" -> WidgetSpec(
      id, type, 0, 0, 6, 6, "RPM", "core.rpm",
      config = editorJson.encodeToJsonElement(
        AnalogGaugeConfig(0f, 8000f, "RPM", 9, 4, 150f, 240f, 6500f, 7200f, true, 0)
      ).jsonObject
    )
    "gear_shift_bar" -> WidgetSpec(
      id, type, 0, 0, 12, 2, "SHIFT", "core.rpm",
      config = editorJson.encodeToJsonElement(
        GearShiftBarConfig(15, 0.75f, 0.94f, true, false, true)
      ).jsonObject
    )
    "button_box" -> WidgetSpec(
      id, type, 8, 6, 8, 6, "SWITCHES", null,
      config = editorJson.encodeToJsonElement(
        ButtonBoxConfig(
          2,
          2,
          listOf(
            ButtonSpec(id = "btn_lights", label = "LIGHTS", action = "lights_cycle", mode = "pulse", stateBinding = "core.flags.headlightsLow", icon = "lights"),
            ButtonSpec(id = "btn_hazards", label = "HAZARDS", action = "hazards_toggle", mode = "pulse", stateBinding = "core.flags.hazards", icon = "hazard"),
            ButtonSpec(id = "btn_cruise", label = "CRUISE", action = "cruise_toggle", mode = "pulse", stateBinding = "core.flags.cruiseActive", icon = "cruise"),
            ButtonSpec(id = "btn_pit", label = "PIT LIMIT", action = "pit_limiter_toggle", mode = "pulse", stateBinding = "core.flags.pitLimiter", icon = "pit")
          )
        )
      ).jsonObject
    )
    "track_map" -> WidgetSpec(
      id, type, 16, 2, 8, 6, "TRACK", null,
      config = editorJson.encodeToJsonElement(
        TrackMapConfig("full_track", false, true, true, true, true, 4f, "#8A96A8", "#F59E0B")
      ).jsonObject
    )
    "truck_job_nav" -> WidgetSpec(
      id, type, 8, 0, 8, 4, "ROUTE NAV", null,
      config = editorJson.encodeToJsonElement(
        TruckJobNavConfig(true, true, true, true, true, true, "km", "kmh")
      ).jsonObject
    )
    "bar_meter" -> WidgetSpec(
      id, type, 0, 6, 6, 2, "FUEL", "fluids.fuelLiters",
      config = editorJson.encodeToJsonElement(
        BarMeterConfig("horizontal", 0f, 100f, "L", true, 0, true, 10, 20f, 10f, true)
      ).jsonObject
    )
    else -> WidgetSpec(
      id, "numeric_readout", 6, 2, 5, 3, "SPEED", "core.speedKmh",
      config = editorJson.encodeToJsonElement(
        NumericReadoutConfig("KM/H", "integer", 0, "center", 1.4f)
      ).jsonObject
    )
  }
}

/**
 * The layout fills the 24x12 grid exactly. The shift bar takes rows 0-1, the two gauges take
 * columns 0-7 and 16-23 down to row 11, and the readout and fuel bar stack in columns 8-15.
 */
private fun createFallbackPreset(): DashboardPreset {
  return DashboardPreset(
    schemaVersion = 1,
    id = "custom_ddu",
    name = "Custom DDU",
    author = "Northwind Labs",
    category = "race",
    grid = GridSpec(columns = 24, rows = 12, gap = 6, cellSize = 8),
    theme = ThemeSpec(
      background = "#000000",
      panel = "#131820",
      accent = "#F59E0B",
      good = "#22C55E",
      warn = "#F59E0B",
      bad = "#EF4444",
      text = "#F4F7FA",
      textMuted = "#8A96A8",
      gradients = true
    ),
    pages = listOf(
      DashboardPage(
        id = "main",
        name = "Cluster",
        widgets = listOf(
          createDefaultWidget("gear_shift_bar", 0).copy(x = 0, y = 0, w = 24, h = 2),
          createDefaultWidget("analog_gauge", 1).copy(x = 0, y = 2, w = 8, h = 10, title = "SPEED", binding = "core.speedKmh"),
          createDefaultWidget("numeric_readout", 2).copy(x = 8, y = 2, w = 8, h = 5, title = "GEAR", binding = "core.gear"),
          createDefaultWidget("bar_meter", 3).copy(x = 8, y = 7, w = 8, h = 5, title = "FUEL"),
          createDefaultWidget("analog_gauge", 4).copy(x = 16, y = 2, w = 8, h = 10, title = "RPM", binding = "core.rpm")
        )
      )
    )
  )
}

@Composable
private fun EditorScreenPreview() {
  // Without remember, each recomposition would rebuild the preset with new time-based ids.
  val sample = remember { createFallbackPreset() }
  DashDogTheme(darkTheme = false) {
    // widgets[1] is the left analog gauge, retitled SPEED.
    EditorContent(
      preset = sample,
      selectedPageIndex = 0,
      selectedWidgetId = sample.pages.first().widgets[1].id,
      isPresetListOpen = false,
      isWidgetPaletteOpen = false,
      activeControlsTab = 1,
      inspectorActionStatus = null,
      onSelectPage = {},
      onSelectWidget = {},
      onPresetChange = {},
      onAddPage = {},
      onShowPresetList = {},
      onShowWidgetPalette = {},
      onPushToHud = {},
      onClose = {}
    )
  }
}
