/*
 * Turns dashboard presets into pretty-printed JSON and back, rejecting any JSON over the byte cap.
 * parseAndValidate checks size before decoding, then checks the schema version, grid and page
 * counts, and each widget's position and size. Last, it decodes each widget's config by type, so
 * one bad config fails the whole preset. Both directions share one Json instance that skips
 * unknown keys.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.json.Json

object DashboardPresetParser {
    /**
     * encodeDefaults writes every field on output, and explicitNulls = false leaves null
     * properties out when writing and reads missing nullable fields as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = false
    }

    fun encodeToJson(preset: DashboardPreset): String {
        val raw = json.encodeToString(DashboardPreset.serializer(), preset)
        // Size is counted in UTF-8 bytes, not characters, so multi-byte text uses more of the cap.
        require(raw.encodeToByteArray().size <= ProtocolConstants.MAX_DASHBOARD_JSON_BYTES) {
            "Dashboard JSON exceeds 64 KiB limit (${raw.encodeToByteArray().size} bytes)"
        }

        return raw
    }

    fun parseAndValidate(rawJson: String): DashboardPreset {
        // Checked before decoding so oversized input is never parsed.
        require(rawJson.encodeToByteArray().size <= ProtocolConstants.MAX_DASHBOARD_JSON_BYTES) {
            "Dashboard JSON exceeds 64 KiB limit (${rawJson.encodeToByteArray().size} bytes)"
        }

        val preset = json.decodeFromString(DashboardPreset.serializer(), rawJson)
        require(preset.schemaVersion == 1) { "Unsupported schemaVersion=${preset.schemaVersion}" }
        require(preset.grid.cols == 24 && preset.grid.rows == 12) {
            "Grid must be 24x12, got ${preset.grid.cols}x${preset.grid.rows}"
        }
        require(preset.pages.isNotEmpty() && preset.pages.size <= 8) {
            "Pages count must be 1..8"
        }

        preset.pages.forEach { page ->
            require(page.widgets.isNotEmpty() && page.widgets.size <= 48) {
                "Page '${page.id}' widget count invalid (${page.widgets.size})"
            }
            page.widgets.forEach { widget ->
                require(widget.x in 0..23 && widget.y in 0..11) {
                    "Widget '${widget.id}' origin out of bounds (${widget.x},${widget.y})"
                }
                // Origin and extent are checked separately: x=20 with w=5 passes the origin check,
                // but 20+5=25 exceeds 24 and fails here.
                require(widget.x + widget.w <= 24 && widget.y + widget.h <= 12) {
                    "Widget '${widget.id}' overflows 24x12 grid"
                }
                // The result is dropped; the call is made so that unknown types or malformed
                // configs throw during validation.
                parseWidgetConfig(widget)
            }
        }

        return preset
    }

    /**
     * The type string picks the config serializer; an unlisted type throws IllegalStateException
     * through error().
     */
    fun parseWidgetConfig(widget: WidgetSpec): ParsedWidgetConfig {
        return when (widget.type) {
            "analog_gauge" -> ParsedWidgetConfig.AnalogGauge(
                json.decodeFromJsonElement(AnalogGaugeConfig.serializer(), widget.config),
            )

            "numeric_readout" -> ParsedWidgetConfig.NumericReadout(
                json.decodeFromJsonElement(NumericReadoutConfig.serializer(), widget.config),
            )

            "gear_shift_bar" -> ParsedWidgetConfig.GearShiftBar(
                json.decodeFromJsonElement(GearShiftBarConfig.serializer(), widget.config),
            )

            "track_map" -> ParsedWidgetConfig.TrackMap(
                json.decodeFromJsonElement(TrackMapConfig.serializer(), widget.config),
            )

            "bar_meter" -> ParsedWidgetConfig.BarMeter(
                json.decodeFromJsonElement(BarMeterConfig.serializer(), widget.config),
            )

            "button_box" -> ParsedWidgetConfig.ButtonBox(
                json.decodeFromJsonElement(ButtonBoxConfig.serializer(), widget.config),
            )

            "truck_job_nav" -> ParsedWidgetConfig.TruckJobNav(
                json.decodeFromJsonElement(TruckJobNavConfig.serializer(), widget.config),
            )

            else -> error("Unknown widget type: ${widget.type}")
        }
    }
}
