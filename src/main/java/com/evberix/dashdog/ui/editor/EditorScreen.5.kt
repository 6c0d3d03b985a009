package com.evberix.dashdog.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.TactileButtonVariant

// Small composables for the editor: a step button, a toolbar pill, and the text and
// numeric fields, plus a helper that maps a widget type to a short tag.

@Composable
private fun StepButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Always enabled. The only difference from EditorToolbarPill is the caller's modifier, because
    // no accent tint is applied.
    DashDogTactileButton(
        text,
        onClick,
        modifier = modifier,
        variant = TactileButtonVariant.SurfaceSteel,
        enabled = true,
    )
}

@Composable
private fun EditorToolbarPill(
    text: String,
    accent: Color,
    onClick: () -> Unit,
) {
    DashDogTactileButton(
        text,
        onClick,
        variant = TactileButtonVariant.SurfaceSteel,
        enabled = true,
        activeTint = accent,
    )
}

@Composable
private fun EditorTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = DashDogTheme.palette
    // fillMaxWidth is always added after the caller's modifier, unlike the numeric field, which
    // uses the modifier as given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = DashDogTheme.typography.t4ControlTitle.copy(
            color = palette.iceWhite,
        ),
        label = {
            Text(
                text = label,
                style = DashDogTheme.typography.t5MicroLabel,
            )
        },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = palette.panelSurface,
            unfocusedContainerColor = palette.panelSurface,
            cursorColor = palette.telemetryAmber,
            focusedBorderColor = palette.telemetryAmber,
            unfocusedBorderColor = palette.hairlineDivider,
            focusedLabelColor = palette.telemetryAmber,
            unfocusedLabelColor = palette.steelMuted,
        ),
    )
}

/**
 * Keystrokes and pastes are filtered to digits and '.', so "-1,500" arrives as "1500" and negative
 * values cannot be typed. The filter is remembered per onValueChange, so a new callback gets a
 * fresh filter and the old one is not kept.
 */
@Composable
private fun EditorNumericField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = DashDogTheme.palette
    // Field input filter -- digits and decimal point only.
    val filteredChange: (String) -> Unit = remember(onValueChange) {
        { raw: String ->
            onValueChange(
                raw.filter { c: Char ->
                    c.isDigit() || c == '.'
                },
            )
        }
    }
    // "tnum" gives tabular figures, so digits keep equal width and the text does not shift as the
    // value changes.
    OutlinedTextField(
        value = value,
        onValueChange = filteredChange,
        modifier = modifier,
        textStyle = DashDogTheme.typography.t4ControlTitle.copy(
            color = palette.iceWhite,
            fontFeatureSettings = "tnum",
        ),
        label = {
            Text(
                text = label,
                style = DashDogTheme.typography.t5MicroLabel,
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = palette.panelSurface,
            unfocusedContainerColor = palette.panelSurface,
            cursorColor = palette.telemetryAmber,
            focusedBorderColor = palette.telemetryAmber,
            unfocusedBorderColor = palette.hairlineDivider,
            focusedLabelColor = palette.telemetryAmber,
            unfocusedLabelColor = palette.steelMuted,
        ),
    )
}

/**
 * Unknown types fall back to the raw type in upper case, so "foo_bar" shows as "FOO_BAR" and an
 * empty type gives an empty tag.
 */
private fun widgetTypeShortTag(type: String): String {
    return when (type) {
        "analog_gauge" -> "GAUGE"
        "gear_shift_bar" -> "SHIFT"
        "numeric_readout" -> "NUM"
        "button_box" -> "BTNS"
        "track_map" -> "MAP"
        "truck_job_nav" -> "NAV"
        "bar_meter" -> "BAR"
        else -> type.uppercase()
    }
}
