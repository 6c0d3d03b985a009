package com.evberix.dashdog.ui.cockpit

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R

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
