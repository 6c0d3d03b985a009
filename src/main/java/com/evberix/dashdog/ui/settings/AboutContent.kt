/*
 * Renders the body of an About settings section as a stack of a title line, a disclaimer paragraph
 * and a full-width button. Pressing the button only sets the shared showLicensesModal state to
 * true, leaving whatever observes that state to display the licenses modal and later dismiss it.
 */
package com.evberix.dashdog.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.TactileButtonVariant

/**
 * Content of [AboutItem]: the version/disclaimer texts and the Third-Party
 * Licenses button, which sets [showLicensesModal] to true.
 */
internal class AboutContent(
    private val palette: DashDogPalette,
    private val showLicensesModal: MutableState<Boolean>,
    ) {
    /**
     * Emits its children straight into the caller's layout with no container of its own, so their
     * vertical stacking comes from the enclosing section.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = "DashDog v1.0.0 · Northwind Labs (northwind-labs.example)",
            color = palette.iceWhite,
            style = DashDogTheme.typography.t4ControlTitle,
        )
        // A 6 dp gap separates the title from the disclaimer.
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.disclaimer_non_affiliation),
            color = palette.steelMuted,
            style = DashDogTheme.typography.bodyCopy,
        )

        // The button gets a wider 10 dp gap than the one between the two texts.
        Spacer(Modifier.height(10.dp))
        // remember has no keys, so the click lambda keeps the showLicensesModal instance captured
        // at first composition for as long as this call site stays composed.
        DashDogTactileButton(
            text = stringResource(R.string.btn_third_party_licenses),
            onClick = remember { { showLicensesModal.value = true } },
            modifier = Modifier.fillMaxWidth(),
            variant = TactileButtonVariant.SurfaceSteel,
        )
    }

}
