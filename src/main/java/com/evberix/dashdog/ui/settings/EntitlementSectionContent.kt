/*
 * Builds the Pro section from one EntitlementState snapshot. It shows a status line coloured by
 * whether Pro is unlocked, a fixed description and an optional amber message, then a row of
 * buttons that only hand off to the view model's purchase and restore calls.
 */
package com.evberix.dashdog.ui.settings

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.billing.EntitlementState
import com.evberix.dashdog.billing.EntitlementStatus
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * Content of [EntitlementSectionItem]: the Pro status, description and billing message, then the
 * unlock button (with the price; shown while not unlocked, enabled only with an Activity to host
 * the purchase flow) and the restore button.
 */
@Composable
internal fun EntitlementSectionContent(
    palette: DashDogPalette,
    entitlement: State<EntitlementState>,
    activity: Activity?,
    viewModel: DashDogViewModel,
) {
    // Reading the State here makes this composable recompose whenever the billing manager
    // publishes a new entitlement.
    val state = entitlement.value
    // The when has no else branch, so adding an EntitlementStatus value stops this from compiling
    // until the new value is given a string.
    Text(
        text = stringResource(
            when (state.status) {
                EntitlementStatus.FREE -> R.string.pro_status_free
                EntitlementStatus.PRO_ACTIVE -> R.string.pro_status_active
                // Offline grace gets its own label, while the colour below depends only on
                // isProUnlocked.
                EntitlementStatus.PRO_OFFLINE_GRACE -> R.string.pro_status_grace
            }
        ),
        color = if (state.isProUnlocked) palette.shiftEmerald else palette.telemetryAmber,
        style = DashDogTheme.typography.t4ControlTitle,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = stringResource(R.string.pro_description),
        color = palette.steelMuted,
        style = DashDogTheme.typography.bodyCopy,
    )
    // The message and its spacer appear together, so a null message leaves no extra gap.
    state.message?.let {
        Spacer(Modifier.height(6.dp))
        Text(text = it, color = palette.telemetryAmber, style = DashDogTheme.typography.t5MicroLabel)
    }
    Spacer(Modifier.height(10.dp))
    // Both buttons take weight 1f, so they split the row evenly, and the restore button fills the
    // row alone once Pro is unlocked.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!state.isProUnlocked) {
            // The click does nothing without an Activity; the button is also disabled then, so
            // that path is never reached from the UI.
            DashDogTactileButton(
                text = "${stringResource(R.string.btn_unlock_pro)} · ${state.formattedPrice}",
                onClick = { activity?.let { viewModel.launchProPurchase(it) } },
                modifier = Modifier.weight(1f),
                variant = TactileButtonVariant.PrimaryAmber,
                enabled = activity != null,
            )
        }
        // Restore is always offered, even when Pro is already unlocked.
        DashDogTactileButton(
            text = stringResource(R.string.btn_restore_purchases),
            onClick = { viewModel.restorePurchases() },
            modifier = Modifier.weight(1f),
            variant = TactileButtonVariant.SurfaceSteel,
        )
    }
}
