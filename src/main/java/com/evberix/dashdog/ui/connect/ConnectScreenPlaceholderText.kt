/*
 * Renders the paste-link field's placeholder as one Text with the paste placeholder string, the
 * muted steel color and the micro-label style. ConnectScreenLinkEntry creates it inside its
 * OutlinedTextField placeholder slot.
 */
package com.evberix.dashdog.ui.connect

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTheme

/**
 * Placeholder text for the paste-link field.
 */
internal class ConnectScreenPlaceholderText(private val palette: DashDogPalette) {
    @Composable
    fun Content() {
        Text(
            text = stringResource(id = R.string.qr_paste_placeholder),
            color = palette.steelMuted,
            style = DashDogTheme.typography.t5MicroLabel
        )
    }
}
