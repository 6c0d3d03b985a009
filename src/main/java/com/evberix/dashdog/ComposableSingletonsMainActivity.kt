/*
 * Builds the splash screen as one composable lambda: a full-screen black column, centred both
 * ways, that stacks the brand emblem, a "DASHDOG" wordmark and an "EB STUDIO" label with small
 * spacers between them. Colours come from DashDogTheme.palette each time the lambda composes. The
 * lambda's receiver is AnimatedVisibilityScope, so it can only be called as AnimatedVisibility
 * content.
 */
package com.evberix.dashdog

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.designsystem.DashDogTheme

internal object ComposableSingletonsMainActivity {
    // Splash content shown inside an AnimatedVisibility block.
    @JvmField
    val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        val splashPalette = DashDogTheme.palette
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(splashPalette.oledBlack),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The emblem is fixed at 132dp whatever the screen size, and screen readers announce
            // it by its contentDescription.
            Image(
                painter = painterResource(R.drawable.dashdog_brand_icon),
                contentDescription = "DashDog Dachshund Emblem",
                modifier = Modifier.size(132.dp),
            )
            // The gaps are 8dp under the emblem and 4dp under the wordmark. Arrangement.Center
            // then centres the whole stack (132dp + 8dp + text + 4dp + text) vertically.
            Spacer(Modifier.height(8.dp))
            Text(
                text = "DASHDOG",
                color = splashPalette.iceWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 4.sp,
            )
            Spacer(Modifier.height(4.dp))
            // A smaller size and the muted colour make this line read as secondary to the
            // wordmark.
            Text(
                text = "EB STUDIO",
                color = splashPalette.steelMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
            )
        }
    }
}
