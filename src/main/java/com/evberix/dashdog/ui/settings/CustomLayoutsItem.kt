/*
 * Places the custom layouts controls inside a titled settings section of a lazy list. The item
 * holds no state of its own: it takes the preset list, the active preset, both activity-result
 * launchers, the shared I/O status state and the view model at construction, and forwards each
 * unchanged to SettingsAndAboutScreenContent.
 */
package com.evberix.dashdog.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * Lazy list item of [SettingsAndAboutScreen] that owns the "Custom Layouts"
 * `SettingsSection`.
 */
internal class CustomLayoutsItem(
    private val palette: DashDogPalette,
    private val customPresets: List<DashboardPreset>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val activePreset: DashboardPreset?,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val ioStatusMessage: MutableState<Pair<String, Boolean>?>,
    private val viewModel: DashDogViewModel,
    ) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The section title comes from a string resource, so it follows the device locale.
        SettingsSection(stringResource(R.string.section_custom_layouts)) {
            // ioStatusMessage is passed as the MutableState itself rather than its value, so the
            // content can both read and replace the pair.
            SettingsAndAboutScreenContent(
                palette = palette,
                customPresets = customPresets,
                importLauncher = importLauncher,
                activePreset = activePreset,
                exportLauncher = exportLauncher,
                ioStatusMessage = ioStatusMessage,
                viewModel = viewModel,
            )
        }
    }

}
