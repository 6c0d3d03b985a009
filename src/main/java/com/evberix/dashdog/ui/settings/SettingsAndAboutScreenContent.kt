/*
 * Renders the import, export and custom-layout section of the settings screen as a stateless
 * composable, with all state and side effects passed in by the caller. The import and export
 * buttons only start the activity-result launchers they are given, and the caller handles the
 * returned Uri. The status line shows a shared MutableState that is written outside this function.
 * Each custom preset row sends taps to the view model: tapping the row selects the preset, and its
 * button deletes it.
 */
package com.evberix.dashdog.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * Emits several sibling elements without a wrapping layout of its own, so their vertical stacking
 * depends on the parent the caller places it in.
 */
@Composable
internal fun SettingsAndAboutScreenContent(
    palette: DashDogPalette,
    customPresets: List<DashboardPreset>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    activePreset: DashboardPreset?,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    ioStatusMessage: MutableState<Pair<String, Boolean>?>,
    viewModel: DashDogViewModel,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DashDogTactileButton(
            label = stringResource(R.string.btn_import_json),
            onClick = {
                importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
            },
            modifier = Modifier.weight(1f),
            variant = TactileButtonVariant.SurfaceSteel,
            accentColor = palette.telemetryAmber,
        )
        // The suggested file name comes from the active preset id, so id track_day gives
        // track_day.dashdog.json. The dashdog_layout fallback covers a null preset, even though
        // the button is disabled in that state.
        DashDogTactileButton(
            label = stringResource(R.string.btn_export_json),
            onClick = {
                val slug = activePreset?.id ?: "dashdog_layout"
                exportLauncher.launch("$slug.dashdog.json")
            },
            modifier = Modifier.weight(1f),
            variant = TactileButtonVariant.SurfaceSteel,
            // Export needs an active layout to write out.
            enabled = activePreset != null,
        )
    }
    // The pair is destructured into a message and a success flag: true renders it in emerald and
    // false in amber. When the value is null, neither the text nor its spacer is emitted.
    ioStatusMessage.value?.let { (msg, ok) ->
        Spacer(Modifier.height(8.dp))
        Text(
            text = msg,
            color = if (ok) palette.shiftEmerald else palette.telemetryAmber,
            style = DashDogTheme.typography.t5MicroLabel,
        )
    }
    Spacer(Modifier.height(10.dp))
    // An empty list shows a hint instead of an empty column.
    if (customPresets.isEmpty()) {
        Text(
            text = stringResource(R.string.custom_layouts_empty),
            color = palette.steelMuted,
            style = DashDogTheme.typography.bodyCopy,
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (preset in customPresets) {
                // The clickable modifier sits before the padding, so the padded area also selects
                // the preset by id.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .cockpitModuleChrome(
                            panelColor = palette.panelSurface,
                        )
                        .clickable { viewModel.selectPresetById(preset.id) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With weight(1f), the text column takes the remaining width, so the delete
                    // button keeps its natural size at the row's end.
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                    ) {
                        Text(
                            text = preset.name,
                            color = palette.iceWhite,
                            style = DashDogTheme.typography.t4ControlTitle,
                        )
                        Text(
                            text = buildString {
                                append(preset.id)
                                append(".json · ")
                                // The count sums widgets across all pages, so pages holding 3 and
                                // 4 widgets with id my_id show my_id.json · 7 widgets.
                                append(preset.pages.sumOf { it.widgets.size }.toString())
                                append(" widgets")
                            },
                            color = palette.steelMuted,
                            style = DashDogTheme.typography.t5MicroLabel,
                        )
                    }
                    // Deletes by id through the view model. The row disappears only when the
                    // caller recomposes this with an updated customPresets list.
                    DashDogTactileButton(
                        label = stringResource(R.string.btn_delete_preset),
                        onClick = {
                            viewModel.deleteCustomPreset(preset.id)
                        },
                        variant = TactileButtonVariant.DangerCrimson,
                        compact = true,
                    )
                }
            }
        }
    }
}
