package com.evberix.dashdog.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette

/**
 * Lazy list item of [SettingsAndAboutScreen] that owns the "About"
 * `SettingsSection`: app version string, the non-affiliation disclaimer,
 * and the Third-Party Licenses button that shows the licenses modal.
 */
internal class AboutItem(
    private val palette: DashDogPalette,
    private val showLicensesModal: MutableState<Boolean>,
    ) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SettingsSection(stringResource(R.string.section_about)) {
            // AboutContent keeps no state of its own. Building it on each recomposition is cheap,
            // since it only holds the palette and the caller's flag.
            AboutContent(palette, showLicensesModal)()
        }
    }
}
