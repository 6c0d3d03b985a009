package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.CockpitIcons
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.TactileCockpitSwitch
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.designsystem.parseHexColorOrDefault
import com.evberix.dashdog.protocol.ButtonBoxConfig
import com.evberix.dashdog.protocol.ButtonSpec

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
    val onStateLabel = stringResource(R.string.switch_state_on)
    val offStateLabel = stringResource(R.string.switch_state_off)
    // A zero or negative count in the config still gives one column and one row, so at least the
    // first button gets a slot.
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
        for (row in 0 until rows) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until columns) {
                    // Slots are filled row by row, so with 4 columns the slot at row 1, column 2
                    // takes button 6. Slots without a button become spacers, and buttons past rows
                    // × columns are never drawn.
                    val spec = config.buttons.getOrNull(row * columns + col)
                    if (spec != null) {
                        // The lit state comes from the flags mask, not from presses, so it only
                        // changes when new flags arrive.
                        val latched = CockpitFrameState.isFlagActive(flagsMask, spec.activeFlagBinding)
                        val accent = parseHexColorOrDefault(spec.color, palette.shiftEmerald)
                        // Only built-in presets are localized; user-defined labels are shown
                        // exactly as configured.
                        val label = if (isBuiltInPreset) {
                            localizeButtonLabel(spec.id, spec.label)
                        } else {
                            spec.label
                        }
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
                        // The spacer takes the same weight as a switch, so the switches in a short
                        // row keep their width and stay under their columns.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
