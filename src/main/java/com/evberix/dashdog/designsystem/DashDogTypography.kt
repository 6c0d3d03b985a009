package com.evberix.dashdog.designsystem

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: providing a new scale recomposes the whole subtree, and reads without a provider
 * get the default scale.
 */
val LocalDashDogTypography = staticCompositionLocalOf { DashDogTypeScale() }
