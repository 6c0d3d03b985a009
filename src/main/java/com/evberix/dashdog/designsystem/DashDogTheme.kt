package com.evberix.dashdog.designsystem

import androidx.compose.runtime.Composable

/**
 * Convenient shortcut directly porting tokens across Compose hierarchy.
 */
object DashDogTheme {
    /**
     * Outside DashDogTheme this resolves to the static default, DayCockpitPalette.
     */
    val palette: DashDogPalette
        @Composable get() = LocalDashDogPalette.current

    val typography: DashDogTypeScale
        @Composable get() = LocalDashDogTypography.current
}
