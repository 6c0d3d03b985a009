/*
 * Gives each widget kind its own case that wraps that widget's parsed config, so a when over
 * ParsedWidgetConfig can cover every kind.
 */
package com.evberix.dashdog.protocol

/**
 * Sealed, so all seven cases are known here and a when needs no else branch.
 */
sealed interface ParsedWidgetConfig {
    data class AnalogGauge(val config: AnalogGaugeConfig) : ParsedWidgetConfig
    data class NumericReadout(val config: NumericReadoutConfig) : ParsedWidgetConfig
    data class ButtonBox(val config: ButtonBoxConfig) : ParsedWidgetConfig
    data class GearShiftBar(val config: GearShiftBarConfig) : ParsedWidgetConfig
    data class TrackMap(val config: TrackMapConfig) : ParsedWidgetConfig
    data class TruckJobNav(val config: TruckJobNavConfig) : ParsedWidgetConfig
    data class BarMeter(val config: BarMeterConfig) : ParsedWidgetConfig
}
