/*
 * Lays out the connect list's header as a row: the icon button passes clicks straight to the
 * caller's onBackToCockpit lambda, while the two text lines take their strings from resources,
 * their colors from the palette argument and their type styles from DashDogTheme.typography.
 */
package com.evberix.dashdog.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.CockpitIcons
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTactileIconButton
import com.evberix.dashdog.designsystem.DashDogTheme

/**
 * Header item of the connect screen's LazyColumn: a back button followed by
 * the screen title and subtitle.
 */
@Composable
fun LazyItemScope.ConnectItemContent(
    onBackToCockpit: () -> Unit,
    palette: DashDogPalette
) {
    // The outer row fills the width and uses SpaceBetween, but it has only one child, so all
    // content sits at the start edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Vertical centering puts the button and the two-line text column on a shared midline,
        // whatever their heights.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The accessibility label comes from the btn_open_cockpit string resource.
            DashDogTactileIconButton(
                icon = CockpitIcons.arrowBack,
                contentDescription = stringResource(R.string.btn_open_cockpit),
                onClick = onBackToCockpit
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.connect_title),
                    color = palette.iceWhite,
                    style = DashDogTheme.typography.t3SecondaryTelemetry
                )
                // The subtitle uses the smaller micro-label style and a muted color, so it reads
                // as secondary to the title.
                Text(
                    text = stringResource(R.string.connect_subtitle),
                    color = palette.steelMuted,
                    style = DashDogTheme.typography.t5MicroLabel
                )
            }
        }
    }
}
