/*
 * Wraps the entitlement content in a titled settings section, which is drawn when a lazy list
 * invokes the item with its scope. The captured palette, entitlement state, nullable activity and
 * view model are passed unchanged to EntitlementSectionContent.
 */
package com.evberix.dashdog.ui.settings

import android.app.Activity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R
import com.evberix.dashdog.billing.EntitlementState
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.viewmodel.DashDogViewModel

/** Lazy list item that shows the entitlement section of the settings screen. */
internal class EntitlementSectionItem(
    private val palette: DashDogPalette,
    private val entitlement: State<EntitlementState>,
    private val activity: Activity?,
    private val viewModel: DashDogViewModel,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope) {
        SettingsSection(stringResource(R.string.section_entitlement)) {
            EntitlementSectionContent(palette, entitlement, activity, viewModel)
        }
    }
}
